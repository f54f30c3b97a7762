/*
 * Abstract source that lists all devices of one kind.
 */
package net.belrerix.pki;

import java.util.List;

/**
 * 该类实现有些设备的辅助功能,可以获得同类的所有设备
 */
public abstract class SupportiveDevice {

	public abstract List<GeneralDevice> getAllDevices() throws PkiException;

}
