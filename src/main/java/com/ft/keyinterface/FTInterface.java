/*
 * Declares the operations a key device library offers: opening, checking and closing a device,
 * reading its info, listing devices, enumerating and reading certificates, signing and verifying,
 * PIN checks and changes, encryption and decryption, and creating, deleting, reading, writing,
 * inspecting and listing files. Each method reports its outcome as an FTErrCode. Output data comes
 * back through the arrays, list and objects the caller passes in.
 */
package com.ft.keyinterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface FTInterface
{
    public FTErrCode FT_GetLibVersion(byte arrbVersion[], Integer ri);

    public FTErrCode FT_OpenDevice(byte arrbDeviceName[], Integer rh);

    public FTErrCode FT_IsConnect();

    /**
     * Takes a device name, while the overload above takes none; FT_CloseDevice is split the same
     * way.
     */
    public FTErrCode FT_IsConnect(byte arrbDeviceName[]);

    public FTErrCode FT_CloseDevice();
    
    public FTErrCode FT_CloseDevice(byte arrbDeviceName[]);

    public FTErrCode FT_GetDeviceInfo(byte arrbDeviceName[], byte arrbDeviceVer[], byte arrbSerialNumber[], byte bTeeSn[], Integer pDeviceNameLen, Integer pbTeeSnLen);

    /**
     * Returns nothing itself, so the given FTCallback is the only way its results can reach the
     * caller.
     */
    public void FT_ListDevice(FTCallback listener);

    public FTErrCode FT_StopList();
    
    public FTErrCode FT_EnumCertificate(List<FTCertInfo> ftCertInfos, Integer pnCertListCount);

    public FTErrCode FT_GetCert(FTCertInfo FTCertInfo, byte[] pbCertificate, Integer pnCertificateLen);

    /**
     * The input length is passed separately as pbDataLen, and the signature length comes back
     * through a mutable AtomicInteger.
     */
    public FTErrCode FT_Sign(FTCertInfo FTCertInfo, byte[] pbData, int pbDataLen, byte[] pbSignature, AtomicInteger pnSignatureLen);

    public FTErrCode FT_VerifySignature(FTCertInfo FTCertInfo, byte[] pbData, byte[] bSignature);

    public FTErrCode FT_VerifyPin(final byte[] bpin);

    public FTErrCode FT_GetPinRetryCount(Integer pnPinCount);

    public FTErrCode FT_Decrypt(FTCertInfo FTCertInfo, FTEncDecAlg EncAlg, byte[] pbData, byte[] pbDecriptData, Integer pnDecriptLen);

    public FTErrCode FT_EncData(FTCertInfo FTCertInfo, FTEncDecAlg EncAlg, byte[] pbData, byte[] pbEncriptData, Integer pnEncriptLen);

    public FTErrCode FT_ChangeUserPin(byte[] oldpin, byte[] newpin);
    
    public FTErrCode FT_CreateFile(byte[] filename, int filesize, int dirpermission, int filepermission);

    public FTErrCode FT_DeleteFile(byte[] filename);

    public FTErrCode FT_ReadFile(byte[] filename, int offset, int readsize, byte[] readdata, Integer sucreadsize);

    public FTErrCode FT_WriteFile(byte[] filename, int offset, byte[] writedata, int writesize);

    public FTErrCode FT_GetFileInfo(byte[] filename, FTFileInfo stFileInfo);

    public FTErrCode FT_EnumFiles(byte[] filelist, AtomicInteger nfilescount);
    
}
