package com.zenlevex.keyinterface;

/**
 * The channel a key is reached through. The order is that of BtCommon.CommType, which
 * IKeyInterfaceImp maps from this type by ordinal.
 */
public enum FTUserDeviceType {
    FT_COMMTYPE_AUDIO, FT_COMMTYPE_BT3, FT_COMMTYPE_BT4
}
