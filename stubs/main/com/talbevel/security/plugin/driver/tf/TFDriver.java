// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (its TF (microSD) card driver, loaded by name).
package com.talbevel.security.plugin.driver.tf;

import com.talbevel.security.plugin.driver.otg.OTGDriver;

/** The TF card driver that SOF_LoadLibrary loads by class name: it lists the tokens as the OTG driver does. */
public class TFDriver extends OTGDriver {
}
