/*
 * Drives a PKI key that is reached over Bluetooth, as the connect callback codes show, by sending
 * APDU command bytes through IKeyInterfaceImp.sendApdu; it covers connecting, PIN management, data
 * files, certificates, signing and private-key decryption. The public Device* methods check their
 * arguments, select the application directory with SelectDF and often re-verify the cached PIN.
 * They then build commands in private helpers, and every helper goes through TransmitApdu and
 * tests the two trailing status bytes. DeviceGetDeviceInfo parses the 800-byte master file into
 * m_sn, m_label, m_containers and m_keypairs, which the keypair, certificate, sign and decrypt
 * methods later index, so it has to run first. Several helpers read or write whichever file the
 * last SELECT left current, so the order of calls matters; m_isLogin and m_pwd hold the login
 * state that all PIN-protected operations share.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import android.content.Context;

import com.zenlevex.keyinterface.FTCallback;
import com.zenlevex.keyinterface.FTUserErrCode;
import com.zenlevex.keyinterface.implement.IKeyInterfaceImp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Cipher;
import net.belrerix.pki.CryptoException;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;

/**
 * Keeps one connection's state (containers, keypairs, cached data files, login) and owns the
 * command encoding for that key.
 */
public class SPI_DEVICE_HANDLE {

    /**
     * 句柄名称，在获取句柄的Handle时获取到的名称，用于打开此设备
     */
    private String m_name = null;

    /**
     * 当前设备在位状态，是否已连接未连接
     */
    private int m_state = 0;

    /**
     * 设备连接状态，连接过程是否完成
     */
    private int m_connect = 0;

    /**
     * 锁
     */
    private Object m_lock = new Object();

    /**
     * 容器
     */
    public Container[] m_containers = new Container[8];

    /**
     * Filled by DeviceGetDeviceInfo from bytes 0 to 63 of the master file; DeviceGetSerialNumber
     * reads it up to the first zero byte.
     */
    public byte[] m_sn = new byte[64];

    /**
     * Filled from bytes 64 to 127 of the master file.
     */
    public byte[] m_label = new byte[64];

    /**
     * Set to 1 by a successful type-1 VerifyPwd, ChangePwd or UnlockPwd and set back to 0 when
     * they fail or when DeviceGetDeviceInfo reloads; create, delete, sign and decrypt refuse while
     * it is 0.
     */
    public int m_isLogin = 0;

    /**
     * PIN from the last successful type-1 VerifyPwd, ChangePwd or UnlockPwd; it is replayed
     * through VerifyPwd before protected commands and on -8 retries.
     */
    private String m_pwd = "";

    /**
     * Room for a signing and an encryption keypair in each of the 8 containers.
     */
    private final int KEYPAIR_COUNT_MAX = 16;

    /**
     * Number of filled entries at the front of m_keypairs; GetAllKeypairInfo appends at this
     * position and raises it.
     */
    private int m_keypairCount = 0;

    /**
     * Filled by GetAllKeypairInfo in container order, with each container's signing keypair before
     * its encryption keypair.
     */
    public SPI_KEYPAIR_HANDLE[] m_keypairs = new SPI_KEYPAIR_HANDLE[KEYPAIR_COUNT_MAX];

    private int CERTIFICATE_INDEX_START = 0x3000;

    private int CONTAINER_INDEX_START = 0x4000;

    /**
     * A data file recorded in table slot index gets short file id DATA_INDEX_START + index; for
     * example slot 3 gives 0x1C.
     */
    private int DATA_INDEX_START = 0x19;

    private int CONTAINER_LENGTH_MAX = 0x2800;

    /**
     * Master file inside the application directory. Its 800 bytes hold the serial (0 to 63), the
     * label (64 to 127), eight container records (128 to 735) and, in the last 64 bytes (736 to
     * 799), a table of 16 four-byte data-file entries.
     */
    private int MASTER_FILE_ID = 0xf0ff;

    private int MASTER_FILE_LEN = 800;

    /**
     * 12 bytes of type and ids followed by a 64-byte label; the layout is parsed in
     * GetAllContainerInfo.
     */
    private int CONTAINER_INFO_LENGTH = 76;

    /**
     * Data files created through this object; DeviceReadDataEx serves them from here,
     * DeviceWriteDataEx updates them and DeviceDeleteData removes them.
     */
    private List<SPI_DATA> m_datas = new ArrayList<SPI_DATA>();

    private Context m_ctx = null;

    /**
     * Carries all traffic with the key: connectKey and disConnectKey, and sendApdu inside
     * TransmitApdu.
     */
    private IKeyInterfaceImp ftInterface;

    public SPI_DEVICE_HANDLE(Context ctx, String name) {
        m_ctx = ctx;
        m_name = name;
        // The interface comes from IKeyInterfaceImp.getInstance, called with the supplied context.
        this.ftInterface = IKeyInterfaceImp.getInstance(m_ctx);
    }

    /**
     * Returns -1 for an empty PIN, -2 for a type other than 1 or 2 and 0 when the directory cannot
     * be selected; otherwise it returns ChangePwd's 1, -5 or 0.
     */
    public int DeviceChangePwd(int pwd_type, String old_pwd, String new_pwd)
            throws PkiException {
        if (null == old_pwd || 0 == old_pwd.length() || null == new_pwd
                || 0 == new_pwd.length()) {
            return -1;
        }
        if (pwd_type != 1 && pwd_type != 2) {
            return -2;
        }
        if (SelectDF() != 1) {
            return 0;
        }
        return ChangePwd(pwd_type, old_pwd, new_pwd);
    }

    public int DeviceConnectDevice() throws PkiException {
        // The callback runs apart from this thread; it writes m_connect and m_state and then wakes
        // the thread waiting on m_lock below.
        ftInterface.connectKey(m_ctx, m_name, 10,
            new FTCallback<String, Void>() {
                @Override
                public void onShowUI(FTCallback.UICallbackType uiCallbackType,
                        String s) {
                    // Any UI stage except the connecting one marks the connection step as
                    // finished, while the connecting stage clears both flags.
                    if (uiCallbackType ==
                            FTCallback.UICallbackType.FT_CONNECTING_BTKEY) {
                        m_connect = 0;
                        m_state = 0;
                    } else {
                        m_connect = 1;
                    }
                }

                @Override
                public void onResult(FTUserErrCode ftUserErrCode, String s,
                        Void aVoid) {
                    // Only FT_BT_CONNECT_SUCCESS marks the key as present, but every result
                    // notifies m_lock so the waiting caller can go on.
                    if (ftUserErrCode == FTUserErrCode.FT_BT_CONNECT_SUCCESS)
                        m_state = 1;
                    synchronized (m_lock) {
                        m_lock.notifyAll();
                    }
                }
            });
        try {
            synchronized (m_lock) {
                m_lock.notifyAll();
                // Waits up to 10000 ms for onResult's notify; when the wait ends the flags are
                // read as they stand at that moment.
                m_lock.wait(10000);
            }
            // Returns 1 only if a non-connecting UI stage was seen and the result was success;
            // otherwise it returns 0, timeouts included.
            if (m_connect != 1) {
                return 0;
            }
            return (m_state == 1) ? 1 : 0;
        } catch (Exception e) {
            // An interrupted wait or any other exception here is turned into CryptoException.
            throw new CryptoException("connect key fail.");
        }
    }

    /**
     * Creates a data file on the key, records it in the master file's data table and adds a
     * zero-filled cache entry; every failure throws.
     */
    public void DeviceCreateData(int dataId, String mode, int dataLen)
            throws PkiException {

        // Forces bit 15 on; for example dataId 5 gives fid 0x8005, and ids that differ only in bit
        // 15 map to the same file.
        int fid = ((dataId & 0x7FFF) | 0x8000);
        // The length is sent as two bytes in the create command, which is why it must lie between
        // 0 and 65535.
        if (dataLen < 0 || dataLen > 65535) {
            throw new CryptoException("data file length error.");
        }

        if (SelectDF() != 1) {
            throw new CryptoException("Select DF fail.");
        }

        // Returns the first free table slot and throws if fid is already listed; -1 means all 16
        // slots are taken.
        int index = GetInvalidFileIndex(fid);
        if (-1 == index) {
            throw new CryptoException();
        }

        DataRight dataRight = getFileRight(mode);
        if (null == dataRight) {
            throw new CryptoException("mode error.");
        }

        // Needs a cached login, and that PIN is re-verified on the card right before the create
        // command.
        if (0 == m_isLogin) {
            throw new AccessDeniedException("not verify pin");
        }

        if (VerifyPwd(1, m_pwd) != 1) {
            throw new AccessDeniedException("not verify pin");
        }

        int fileId = DATA_INDEX_START + index;
        // The file is created first; its fid and short id are then written into table slot index.
        CreateDataFile(fid, fileId, dataRight.readRight, dataRight.writeRight, dataLen);
        UpdateMasterFile(fid, fileId, index);
        // The cache starts with an all-zero buffer of dataLen bytes, and reads of this id are then
        // answered from it without card access.
        SPI_DATA data = new SPI_DATA();
        data.m_dataid = dataId;
        data.m_datalen = dataLen;
        data.m_data = new byte[dataLen];
        m_datas.add(data);
    }

    /**
     * Deletes the card file, clears its table slot and drops any cached copy; it throws if the
     * file is not in the table or if the delete fails.
     */
    public void DeviceDeleteData(int dataId) throws PkiException {
        int fid = ((dataId & 0x7FFF) | 0x8000);
        if (dataId < 0) {
            throw new CryptoException("param bad");
        }

        if (SelectDF() != 1) {
            throw new CryptoException("select df fail.");
        }

        // GetDataIndex throws when fid is not in the table, so an unknown id fails before any PIN
        // check.
        int index = GetDataIndex(fid);

        if (0 == m_isLogin) {
            throw new AccessDeniedException("not verify pin");
        }

        if (VerifyPwd(1, m_pwd) != 1) {
            throw new AccessDeniedException("not verify pin");
        }

        // DeleteFile returns 1 on success, -8, -6 or 0 otherwise; any value other than 1 throws
        // with that code.
        int ret = DeleteFile(fid);
        if (ret != 1) {
            throw new CryptoException("delete data file fail. error code=" + ret);
        }

        // Writing fid 0 and short id 0 leaves an all-zero entry, which GetInvalidFileIndex treats
        // as a free slot.
        UpdateMasterFile(0, 0, index);

        boolean isExist = false;
        int i = 0;
        for (i = 0; i < m_datas.size(); i++) {
            if (m_datas.get(i).m_dataid == dataId) {
                isExist = true;
                break;
            }
        }

        if (isExist == true) {
            m_datas.remove(i);
        }
    }

    /**
     * Drops the link through disConnectKey.
     */
    public void DeviceDisconnectDevice() {
        ftInterface.disConnectKey();
    }

    /**
     * Does the same as DeviceDisconnectDevice, a single disConnectKey call.
     */
    public void DeviceFreeDevice() {
        ftInterface.disConnectKey();
    }

    /**
     * Returns the certificate body, or null when keypair is null, has no certificate flag, the
     * directory or file cannot be selected, the id is 0x0FFF or the read fails.
     */
    public byte[] DeviceGetCertificate(SPI_KEYPAIR_HANDLE keypair)
            throws PkiException {
        if (null == keypair) {
            return null;
        }

        if (0 == keypair.m_hasCert) {
            return null;
        }

        if (SelectDF() != 1) {
            return null;
        }

        int certId = 0;
        SPI_DEVICE_HANDLE device = keypair.m_device;
        // Key type 2 uses the container's signing certificate id; any other type uses the
        // encryption one.
        if (keypair.m_keytype == 2) {
            certId = device.m_containers[keypair.m_index].m_sign_certificate_id;
        } else {
            certId = device.m_containers[keypair.m_index].m_enc_certificate_id;
        }

        if (certId == 0x0FFF) {
            return null;
        }

        // GetCertificateLegnth selects the certificate file and reads its 2-byte length prefix;
        // the body is then read from offset 2 of that same file, so nothing may select another
        // file in between.
        int certLen = GetCertificateLegnth(certId);
        if (certLen == -1) {
            return null;
        }
        byte[] cert = new byte[certLen];

        if (ReadBinaryFile(2, cert, certLen) == 1) {
            return cert;
        } else {
            return null;
        }
    }

    /**
     * Answers from the cached flag without card access: -1 for null, 0 without a certificate,
     * otherwise 1.
     */
    public int DeviceGetCertificateCount(SPI_KEYPAIR_HANDLE keypair) {
        if (null == keypair) {
            return -1;
        }

        if (0 == keypair.m_hasCert) {
            return 0;
        }

        return 1;
    }

    public int DeviceGetDataLength(int dataId) throws PkiException {
        // Uses the same id mapping as DeviceCreateData; GetBinaryFileLength selects the file and
        // throws if it is absent, and no SelectDF runs first here.
        dataId = ((dataId & 0x7FFF) | 0x8000);
        return GetBinaryFileLength(dataId);
    }

    /**
     * Loads the serial, label, containers and keypairs from the master file; returns 1 on success
     * and 0 if a select or read fails, leaving the cached state untouched in that case.
     */
    public int DeviceGetDeviceInfo() throws PkiException {
        if (SelectDF() != 1) {
            return 0;
        }

        if (SelectFile(MASTER_FILE_ID) != 0x9000) {
            return 0;
        }

        byte[] masterInfo = new byte[MASTER_FILE_LEN];
        if (ReadBinaryFile(0, masterInfo, MASTER_FILE_LEN) != 1) {
            return 0;
        }

        // 获取 Serial Number
        System.arraycopy(masterInfo, 0, m_sn, 0, 64);
        // 获取 Label
        System.arraycopy(masterInfo, 64, m_label, 0, 64);
        // 获取所有 Keypair
        m_keypairCount = 0;
        // Reloading clears the login flag, so a PIN must be verified again afterwards.
        m_isLogin = 0;
        for (int i = 0; i < 8; i++) {
            m_keypairs[i] = null;
        }

        // 608 = 8 × 76 bytes; since 128 + 608 = 736, the data-file table begins right after the
        // last container record.
        byte[] container_info = new byte[608];
        // 8 个容器的信息共 608 字节，从 masterInfo 的 128 偏移开始
        System.arraycopy(masterInfo, 128, container_info, 0, 608);

        // Containers must be parsed first because GetAllKeypairInfo reads m_containers.
        GetAllContainerInfo(container_info);
        GetAllKeypairInfo();
        return 1;
    }

    /**
     * nIndex counts only the non-null entries of m_keypairs; for example nIndex 2 returns the
     * third filled slot, and an index outside 0 to m_keypairCount - 1 returns null.
     */
    public SPI_KEYPAIR_HANDLE DeviceGetKeypair(int nIndex) {
        if ((nIndex < 0) || (nIndex >= m_keypairCount)) {
            return null;
        }
        int nCount = 0;
        for (int i = 0; i < KEYPAIR_COUNT_MAX; i++) {
            if (null == m_keypairs[i]) {
                continue;
            }

            if (nCount == nIndex) {
                return m_keypairs[i];
            }

            nCount++;
        }

        return null;
    }

    /**
     * Returns the key size set from the container type (1024, 2048 or 256), or -1 for null.
     */
    int DeviceGetKeypairBits(SPI_KEYPAIR_HANDLE keypair) {
        if (null == keypair) {
            return -1;
        }
        return keypair.m_bits;
    }

    public int DeviceGetKeypairCount() {
        return m_keypairCount;
    }

    /**
     * Builds "label#ALG_bits#S" or "label#ALG_bits#E"; for example label "abc", m_algo 1, 2048
     * bits and key type 2 give "abc#RSA_2048#S". A null or empty keypair label gives an empty
     * array.
     */
    public byte[] DeviceGetKeypairLabel(SPI_KEYPAIR_HANDLE keypair) {
        if (null == keypair || null == keypair.m_label || 0 == keypair.m_label.length) {
            return new byte[0];
        }

        int i = 0;
        // The label ends at its first zero byte, or at the array end when it has none.
        for (i = 0; i < keypair.m_label.length; i++) {
            if (0 == keypair.m_label[i]) {
                break;
            }
        }

        byte[] tmp = new byte[i];
        System.arraycopy(keypair.m_label, 0, tmp, 0, i);

        String label = "";
        label = new String(tmp);
        // m_algo 1 is tagged RSA; every other value is tagged SM2.
        if (1 == keypair.m_algo) {
            label += "#RSA_" + keypair.m_bits;
        } else {
            label += "#SM2_" + keypair.m_bits;
        }

        if (keypair.m_keytype == 2) {
            label += "#S";
        } else {
            label += "#E";
        }

        // The string is encoded with the platform default charset.
        return label.getBytes();
    }

    /**
     * Returns the remaining retry count for PIN type 1 or 2 and throws for any other type or on a
     * non-9000 status.
     */
    public int DeviceGetPwdRetryNum(int pwd_type) throws PkiException {

        if (pwd_type != 1 && pwd_type != 2) {
            throw new UnsupportedException("pwd type error.");
        }

        // Sends 80 CA 00 0B with Le 1; type 2 changes P2 to 04, the same P2 values ChangePwd uses
        // for its two types.
        byte[] bufferToCard = {(byte) 0x80, (byte) 0xCA, 0x00, 0x0B, 0x01};
        if (pwd_type == 2) {
            bufferToCard[3] = 0x04;
        }

        if (SelectDF() != 1) {
            throw new CryptoException("Select DF fail.");
        }

        // TransmitApdu always returns exactly 64 bytes here, so the status word is taken from
        // bytes 62 and 63.
        byte[] result = TransmitApdu(bufferToCard, 64);
        if (result[result.length - 2] != (byte) 0x90 ||
            result[result.length - 1] != 0x00) {
            throw new CryptoException("Get password retry number fail.");
        }

        // The count is the low nibble of the first byte; for example 0x35 gives 5.
        return (int)(result[0]) & 0x0f;

    }

    /**
     * Returns the serial cut at its first zero byte and decoded with the default charset; before
     * DeviceGetDeviceInfo the array is all zero, so the result is empty.
     */
    public String DeviceGetSerialNumber() {
        if (null == m_sn || 0 == m_sn.length) {
            return null;
        }

        int i = 0;
        for (i = 0; i < m_sn.length; i++) {
            if (m_sn[i] == 0) {
                break;
            }
        }

        byte[] sn = new byte[i];

        System.arraycopy(m_sn, 0, sn, 0, i);

        return new String(sn);
    }

    /**
     * Decrypts with the card's private key and returns the plaintext; any bad argument, wrong
     * padding type, missing login or card error throws.
     */
    public byte[] DevicePrivateKeyDecrypt(SPI_KEYPAIR_HANDLE keypair, int padding_type, Object oaep_param, byte[] cipher) throws PkiException {
        SPI_DEVICE_HANDLE device = (null == keypair) ? null : keypair.m_device;

        if (null == keypair || null == device || null == cipher || 0 == cipher.length) {
            throw new CryptoException("Invalid paramer.");
        }

        if (SelectDF() != 1) {
            throw new CryptoException("Select DF fail.");
        }

        // Key type 1 uses the container's encryption keypair id; any other type uses the signing
        // keypair id.
        int deckey_id = device.m_containers[keypair.m_index].m_enc_keypair_id;
        if (keypair.m_keytype != 1) {
            deckey_id = device.m_containers[keypair.m_index].m_sign_keypair_id;
        }

        if (1 == keypair.m_algo) {
            // RSA accepts padding types 48 and 16 only; DecryptRSA returns the raw block for 48
            // and strips 00 02 padding for 16.
            if (padding_type != 48 && padding_type != 16) {
                throw new CryptoException("Incorrect algothrim.");
            }

            // The ciphertext must be exactly the modulus length: (1024 + 7) / 8 = 128 bytes, and
            // 256 bytes for 2048 bits.
            if ((keypair.m_bits + 7) / 8 != cipher.length) {
                throw new CryptoException("Cipher length is incorrect.");
            }

            if (0 == device.m_isLogin) {
                throw new AccessDeniedException("not verify pin.");
            }

            if (VerifyPwd(1, device.m_pwd) != 1) {
                throw new AccessDeniedException("not verify pin.");
            }

            return DecryptRSA(padding_type, keypair.m_index, deckey_id, cipher);

        } else if (4 == keypair.m_algo) {

            // SM2 keys accept padding type 64 only.
            if (padding_type != 64) {
                throw new CryptoException("Incorrect algothrim.");
            }

            if (0 == device.m_isLogin) {
                throw new AccessDeniedException("not verify pin.");
            }

            if (VerifyPwd(1, device.m_pwd) != 1) {
                throw new AccessDeniedException("not verify pin.");
            }

            return DecryptSM2(keypair.m_index, deckey_id, cipher);
        } else {
            throw new CryptoException("keypair algothrim is incorrect.");
        }

    }

    /**
     * Copies up to byte_count bytes from offset into data and returns how many were copied,
     * clamped to the file end; an offset past the end throws.
     */
    public int DeviceReadDataEx(int dataId, int offset, byte[] data, int byte_count) throws PkiException {
        int fid = ((dataId & 0x7FFF) | 0x8000);
        if (dataId < 0) {
            throw new CryptoException("param bad");
        }

        if ((offset < 0) || (byte_count < 0)) {
            throw new CryptoException("param bad");
        }

        int index = 0;
        boolean isFind = false;
        // Files created through this object are served from the cache with no card traffic.
        for (int i = 0; i < m_datas.size(); i++) {
            if (m_datas.get(i).m_dataid == dataId) {
                index = i;
                isFind = true;
                break;
            }
        }

        if (isFind) {
            if (offset > m_datas.get(index).m_datalen) {
                throw new CryptoException("offset > file length");
            }

            // Clamps the count to the file end; for example length 100, offset 90 and count 20
            // copy 10 bytes.
            if ((offset + byte_count) > m_datas.get(index).m_datalen) {
                byte_count = m_datas.get(index).m_datalen - offset;
            }

            System.arraycopy(m_datas.get(index).m_data, offset, data, 0, byte_count);
            return byte_count;

        }

        // 确认数据文件已登记在主文件中，不存在时抛出异常
        GetDataIndex(fid);

        // Selecting the data file here replaces the master file that GetDataIndex left current, so
        // the ReadBinaryFile below reads the data file.
        int length = GetBinaryFileLength(fid);

        if (offset > length) {
            throw new CryptoException("offset > file length");
        }

        if ((offset + byte_count) > length) {
            byte_count = length - offset;
        }

        int ret = ReadBinaryFile(offset, data, byte_count);
        // A -8 result with a cached login leads to one re-verification and one retry; a second -8
        // becomes AccessDeniedException.
        if (-8 == ret && 1 == m_isLogin) {
            if (VerifyPwd(1, m_pwd) == 1) {
                ret = ReadBinaryFile(offset, data, byte_count);
            }
        }

        if (1 == ret) {
            return byte_count;
        }

        if (-8 == ret) {
            throw new AccessDeniedException("not verify pin");
        }

        throw new CryptoException("read file data fail. error code=" + ret);
    }

    /**
     * Signs digest with the keypair's signing key and returns the signature; it throws on bad
     * input or a missing login and returns null for an unknown algorithm.
     */
    public byte[] DeviceSign(SPI_KEYPAIR_HANDLE keypair, int alg_id, byte[] reserved, byte[] digest)
            throws PkiException {
        SPI_DEVICE_HANDLE device = (null == keypair) ? null : keypair.m_device;

        if (null == keypair) {
            throw new CryptoException("keypair is null.");
        }

        // Only signing keypairs (type 2) may sign.
        if (keypair.m_keytype != 2) {
            throw new CryptoException("keypair type is not signature.");
        }

        if (null == digest || 0 == digest.length) {
            throw new CryptoException("data is null.");
        }

        if (SelectDF() != 1) {
            throw new CryptoException("Select DF fail.");
        }

        // Login state and PIN come from the keypair's device object, while the commands go out
        // over this object's connection.
        if (0 == device.m_isLogin) {
            throw new AccessDeniedException("not verify pin.");
        }

        if (VerifyPwd(1, device.m_pwd) != 1) {
            throw new AccessDeniedException("not verify pin.");
        }

        if (1 == keypair.m_algo) {
            // RSA needs alg_id 768 and SM2 needs 4096; other values throw after the PIN has
            // already been verified.
            if (alg_id != 768) {
                throw new CryptoException("algothrim is incorrect.");
            }

            return SignRSA(keypair.m_index, digest);
        } else if (4 == keypair.m_algo) {
            if (alg_id != 4096) {
                throw new CryptoException("algothrim is incorrect.");
            }

            return SignSM2(keypair.m_index, digest);
        } else {
            return null;
        }
    }

    /**
     * Only user_type 1 may be unlocked; it returns -1 for bad input, 0 when the directory cannot
     * be selected and otherwise UnlockPwd's 1, -5 or 0.
     */
    public int DeviceUnlockPwd(int user_type, String lock_pwd, String new_pwd)
            throws PkiException {
        if (null == lock_pwd || 0 == lock_pwd.length() || null == new_pwd
                || 0 == new_pwd.length()) {
            return -1;
        }

        if ((user_type != 0x1)) {
            return -1;
        }

        if (SelectDF() != 1) {
            return 0;
        }

        return UnlockPwd(lock_pwd, new_pwd);
    }

    /**
     * Returns -1 for an empty PIN, -2 for a type other than 1 or 2, 0 when the directory cannot be
     * selected, otherwise VerifyPwd's 1, -5 or 0.
     */
    public int DeviceVerifyPwd(int pwd_type, String pin) throws PkiException {
        if (null == pin || 0 == pin.length()) {
            return -1;
        }
        if (pwd_type != 1
                && pwd_type != 2) {
            return -2;
        }
        if (SelectDF() != 1) {
            return 0;
        }

        return VerifyPwd(pwd_type, pin);
    }

    /**
     * Writes data at offset into a card data file, retrying once after re-verification on -8, and
     * mirrors the bytes into the cache when the id is cached.
     */
    public void DeviceWriteDataEx(int dataId, int offset, byte[] data)
            throws PkiException {

        int fid = ((dataId & 0x7FFF) | 0x8000);
        if (dataId < 0 || offset < 0) {
            throw new CryptoException("param bad");
        }

        // Selects the file and reads its size, and the write must fit inside it; for example
        // length 100 and offset 90 allow at most 10 bytes.
        int length = GetBinaryFileLength(fid);
        if (data.length + offset > length) {
            throw new CryptoException("data too long.");
        }

        int ret = WriteBinaryFile(offset, data, data.length);
        if (ret == -8) {
            if (m_isLogin == 1
                    && VerifyPwd(1, m_pwd) == 1) {
                ret = WriteBinaryFile(offset, data, data.length);
            }
        }
        if (ret == 1) {
            int idx = 0;
            boolean isFind = false;
            for (int i = 0; i < m_datas.size(); i++) {
                if (m_datas.get(i).m_dataid == dataId) {
                    idx = i;
                    isFind = true;
                    break;
                }
            }
            // Keeps the cached copy equal to what was written so that later cached reads match the
            // card.
            if (isFind == true) {
                System.arraycopy(data, 0, m_datas.get(idx).m_data, offset,
                        data.length);
            }
            return;
        } else if (ret == -8) {
            throw new AccessDeniedException("not verify pin");
        }
        throw new CryptoException("write file data fail. error code=" + ret);

    }

    /**
     * 计算MD5
     */
    private byte[] CalculateHashMD5(byte[] m) {
        // Returns the 16-byte digest, or an empty array on any exception; callers reject anything
        // that is not 16 bytes long.
        Hash hash = null;
        byte[] out = new byte[0];
        try {
            hash = new Hash(4096);
            hash.update(m, 0, m.length);
            out = hash.doFinal();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            hash.free();
        }
        return out;
    }

    /** 修改密码 */
    private int ChangePwd(int type, String oldPwd, String newPwd)
            throws PkiException {
        // Card authentication must succeed before the PIN change command, which is sent right
        // after.
        if (this.AuthMasterKeyDF() != 1) {
            return 0;
        }

        byte[] bufferToCard = new byte[29];
        byte[] hash = CalculateHashMD5(oldPwd.getBytes());
        if (null == hash || hash.length != 16) {
            // 未成功获取hash结果
            return 0;
        }
        byte[] oldPasswordHash = hash;

        hash = CalculateHashMD5(newPwd.getBytes());
        if (null == hash || hash.length != 16) {
            // 未成功获取hash结果
            return 0;
        }
        byte[] newPasswordHash = hash;
        byte[] random = GenerateRandom(8);
        if (null == random || random.length != 8) {
            // 未成功获取随机数
            return 0;
        }

        // The 24-byte key is the 16-byte old-PIN digest followed by its first 8 bytes again.
        byte[] key = new byte[24];
        System.arraycopy(oldPasswordHash, 0, key, 0, 16);
        System.arraycopy(oldPasswordHash, 0, key, 16, 8);
        // The plaintext is the 8-byte card challenge followed by the 16-byte new-PIN digest, 24
        // bytes in total, a whole number of 8-byte blocks.
        byte[] oData = new byte[24];
        System.arraycopy(random, 0, oData, 0, 8);
        System.arraycopy(newPasswordHash, 0, oData, 8, 16);

        // Type 1 means encrypt; the cryptogram must come back as exactly 24 bytes.
        byte[] adata = DES_ECB(1, 12582912, key, oData);
        if (null == adata || adata.length != 24) {
            // 加密1失败
            return 0;
        }
        // Header 00 24 (36 decimal) 00 0B with Lc 24, followed by the 24-byte cryptogram at offset
        // 5, giving a 29-byte command.
        bufferToCard[0] = 0;
        bufferToCard[1] = 36;
        bufferToCard[2] = 0;
        bufferToCard[3] = 0x0B;
        bufferToCard[4] = 24;
        if (type == 2) {
            bufferToCard[3] = 0x04;
        }
        System.arraycopy(adata, 0, bufferToCard, 5, adata.length);

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 64);
        // Masking keeps sign extension of the bytes from corrupting the word; for example 0x90,
        // 0x00 gives 0x9000.
        int errorCode = (((bufferFromCard[bufferFromCard.length - 2] << 8)) & 0xFF00)
                | (bufferFromCard[bufferFromCard.length - 1] & 0xFF);
        // A failed type-1 change logs the user out; status 63C0 to 63CF gives -5, any other
        // failure gives 0.
        if (errorCode != 0x9000) {
            if (type == 1) {
                m_isLogin = 0;
                m_pwd = "";
            }
            if ((0x63C0 <= errorCode) && (0x63CF >= errorCode)) {
                return -5;
            }

            return 0;
        }

        // After a successful type-1 change the new PIN becomes the cached login.
        if (type == 1) {
            m_isLogin = 1;
            m_pwd = newPwd;
        }

        return 1;
    }

    /** 创建数据文件 */
    private void CreateDataFile(int fileId, int sfi, byte read_right,
                                byte write_right, int file_len) throws PkiException {
        // Header 80 E0 02 00 with Lc 0x13, followed by a 19-byte body, for 24 bytes in total.
        byte[] bufferToCard = new byte[24];
        bufferToCard[0] = (byte) 0x80;
        bufferToCard[1] = (byte) 0xE0;
        bufferToCard[2] = 0x02;
        bufferToCard[3] = 0x00;
        bufferToCard[4] = 0x13;

        // Body layout: fid (2 bytes), length (2), two zero bytes, short id, read right, write
        // right, eight 0x10 bytes and two zero bytes.
        bufferToCard[5] = (byte) ((fileId >> 8) & 0xFF);
        bufferToCard[6] = (byte) (fileId & 0xFF);
        bufferToCard[7] = (byte) ((file_len >> 8) & 0xFF);
        bufferToCard[8] = (byte) (file_len & 0xFF);
        bufferToCard[9] = 0x00;
        bufferToCard[10] = 0x00;
        bufferToCard[11] = (byte) (sfi & 0xFF);
        bufferToCard[12] = (byte) (read_right & 0xFF);
        bufferToCard[13] = (byte) (write_right & 0xFF);
        for (int i = 14; i <= 21; i++) {
            bufferToCard[i] = (byte) (0x10 & 0xFF);
        }
        bufferToCard[22] = (byte) (0 & 0xFF);
        bufferToCard[23] = (byte) (0 & 0xFF);

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 64);
        if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90)
                || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            // Status 6982 is reported as a missing PIN, 6985 as an existing file and anything else
            // as a generic failure.
            if (bufferFromCard[bufferFromCard.length - 2] == 0x69
                    && bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF)) {
                throw new AccessDeniedException("not verify pin");
            } else if (bufferFromCard[bufferFromCard.length - 2] == 0x69
                    && bufferFromCard[bufferFromCard.length - 1] == (byte) (0x85 & 0xFF)) {
                throw new CryptoException("file exist.");
            } else {
                throw new CryptoException("create file fail.");
            }
        }
    }

    /**
     * A nonzero type encrypts and 0 decrypts; flag is passed to Cipher to choose the algorithm.
     * Any exception yields an empty array, which callers test by length.
     */
    private byte[] DES_ECB(int type, int flag, byte[] key, byte[] data) {
        Cipher cipher = new Cipher(flag);
        try {
            cipher.setKey(key);
            cipher.setPadding(1);
            if (type != 0) {
                cipher.init(true);
            } else {
                cipher.init(false);
            }

            return cipher.cipher(data);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            cipher.free();
        }

        return new byte[0];
    }

    /**
     * RSA解密
     */
    private byte[] DecryptRSA(int padding_type, int containerIndex,
                              int deckeyid, byte[] ciphertext) throws PkiException {
        // The data field is the 4-byte prefix 0x82, container short id, key id, 0x22, followed by
        // the ciphertext, so Lc = ciphertext length + 4.
        byte[] bufferToCard;
        // Short Lc when it fits in one byte; for example a 128-byte ciphertext gives Lc 132 and a
        // 137-byte command. A 256-byte ciphertext needs extended Lc 00 01 04 (260) and a 267-byte
        // command.
        if ((ciphertext.length + 4) < 256) {
            bufferToCard = new byte[9 + ciphertext.length];
            bufferToCard[0] = 0x00;
            bufferToCard[1] = 0x2A;
            bufferToCard[2] = (byte) 0x80;
            bufferToCard[3] = (byte) (0x86 & 0xFF);
            bufferToCard[4] = (byte) ((ciphertext.length + 4) & 0xFF);
            bufferToCard[5] = (byte) (0x82 & 0xFF);
            bufferToCard[6] = (byte) (m_containers[containerIndex].m_container_sid & 0xFF);
            bufferToCard[7] = (byte) (deckeyid & 0xFF);
            bufferToCard[8] = 0x22;
            System.arraycopy(ciphertext, 0, bufferToCard, 9, ciphertext.length);
        } else {
            bufferToCard = new byte[11 + ciphertext.length];
            bufferToCard[0] = 0x00;
            bufferToCard[1] = 0x2A;
            bufferToCard[2] = (byte) 0x80;
            bufferToCard[3] = (byte) (0x86 & 0xFF);
            bufferToCard[4] = (byte) (0x00);
            bufferToCard[5] = (byte) (((ciphertext.length + 4) >> 8) & 0xFF);
            bufferToCard[6] = (byte) ((ciphertext.length + 4) & 0xFF);
            bufferToCard[7] = (byte) (0x82 & 0xFF);
            bufferToCard[8] = (byte) (m_containers[containerIndex].m_container_sid & 0xFF);
            bufferToCard[9] = (byte) (deckeyid & 0xFF);
            bufferToCard[10] = 0x22;
            System.arraycopy(ciphertext, 0, bufferToCard, 11, ciphertext.length);
        }

        // The 512-byte response buffer holds a 2048-bit result plus the status word.
        byte[] bufferFromCard = TransmitApdu(bufferToCard, 512);
        if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            throw new AccessDeniedException("not verify pwd.");
        } else if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90)
                || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            throw new CryptoException("rsa decrypt fail.");
        }

        // Padding type 48 returns the response as it came, minus the status word.
        if (padding_type == 48) {
            byte[] raw = new byte[bufferFromCard.length - 2];
            System.arraycopy(bufferFromCard, 0, raw, 0, bufferFromCard.length - 2);
            return raw;
        }

        // 去除 PKCS#1 填充 (00 02 ... 00)
        int start = 0;
        // Padding type 16: when the block starts with 00 02, everything up to and including the
        // first zero after index 2 is skipped; otherwise the whole block is returned.
        if ((bufferFromCard[start] == 0x00) && (bufferFromCard[start + 1] == 0x02)) {
            int endidx = start + 2;
            while (bufferFromCard[endidx] != 0x00) {
                endidx++;
            }

            start = endidx + 1;
        }

        byte[] realdata = new byte[bufferFromCard.length - 2 - start];

        System.arraycopy(bufferFromCard, start, realdata, 0, bufferFromCard.length - 2 - start);
        return realdata;
    }

    /**
     * SM2解密
     */
    private byte[] DecryptSM2(int containerIndex, int deckeyid, byte[] ciphertext) throws PkiException {
        // 0x61 = 97 = 65 + 32 bytes, the smallest input that holds the 65-byte leading part and
        // the 32-byte trailing part.
        if (ciphertext.length < 0x61) {
            throw new CryptoException("cipher format error.");
        }

        // The first byte must be 0x04, the uncompressed point prefix.
        if (ciphertext[0] != 0x04) {
            throw new CryptoException("cipher format error.");
        }

        // A single-byte Lc allows at most 251 bytes of ciphertext.
        if ((ciphertext.length + 4) > 0xFF) {
            throw new CryptoException("cipher format error.");
        }

        byte[] bufferToCard = new byte[9 + ciphertext.length];
        bufferToCard[0] = 0x00;
        bufferToCard[1] = 0x2A;
        bufferToCard[2] = (byte) (0x80);
        bufferToCard[3] = (byte) (0x86 & 0xFF);
        bufferToCard[4] = (byte) ((ciphertext.length + 4) & 0xFF);
        bufferToCard[5] = (byte) (0x83 & 0xFF);
        bufferToCard[6] = (byte) (m_containers[containerIndex].m_container_sid & 0xFF);
        bufferToCard[7] = (byte) (deckeyid & 0xFF);
        bufferToCard[8] = (byte) 0x12;

        // The card gets the first 65 bytes, then the last 32 bytes, then the bytes in between; for
        // example a 113-byte input sends 65 + 32 + 16 bytes with Lc 117.
        System.arraycopy(ciphertext, 0, bufferToCard, 9, 65);

        System.arraycopy(ciphertext, ciphertext.length - 32, bufferToCard, 9 + 65, 32);

        System.arraycopy(ciphertext, 65, bufferToCard, 9 + 65 + 32, ciphertext.length - 65 - 32);

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 512);
        if ((bufferFromCard[bufferFromCard.length - 2] == 0x69) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            throw new AccessDeniedException("not verify pwd.");
        } else if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90)
                || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            throw new CryptoException("sm2 decrypt fail.");
        }

        byte[] realdata = new byte[bufferFromCard.length - 2];
        System.arraycopy(bufferFromCard, 0, realdata, 0, bufferFromCard.length - 2);

        return realdata;
    }

    /**
     * Sends 80 E4 with the 2-byte fid; it returns 1 for 9000, -8 for 6982, -6 for 6985 and 0
     * otherwise.
     */
    private int DeleteFile(int fileId) throws PkiException {
        byte[] bufferToCard = {(byte) 0x80, (byte) 0xE4, 0x00, 0x00, 0x02, 0x00, 0x00};
        bufferToCard[5] = (byte) ((fileId >> 8) & 0xFF);
        bufferToCard[6] = (byte) (fileId & 0xFF);

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 64);
        if ((bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90)
                && (bufferFromCard[bufferFromCard.length - 1] == 0x00)) {
            return 1;
        } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            return -8;
        } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x85 & 0xFF))) {
            return -6;
        } else {
            return 0;
        }
    }

    /**
     * Fetches randomLength bytes with one command per 256 bytes plus one for the remainder; it
     * returns null on any failure status.
     */
    private byte[] GenerateRandom(int randomLength) throws PkiException {
        byte[] bufferFromCard;
        byte[] random = new byte[randomLength];
        int loop = randomLength / 256;
        int remainder = randomLength % 256;
        // Le is 00 except for an 8-byte request, where it is 08; for 8 bytes, loop is 0 and
        // remainder is 8, so exactly one command is sent.
        byte[] bufferToCard = {0x00, (byte) 0x84, 0x00, 0x00, 0x00};
        if (randomLength == 8) {
            bufferToCard[4] = 0x08;
        }
        for (int i = 0; i < loop; i++) {
            bufferFromCard = TransmitApdu(bufferToCard, 512);
            if (bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90
                    && bufferFromCard[bufferFromCard.length - 1] == 0x00) {
                if ((bufferFromCard.length - 2) != 256)
                    return null;
                // Each full round must return exactly 256 data bytes, or the method returns null.
                System.arraycopy(bufferFromCard, 0, random, i * 256, bufferFromCard.length - 2);
            } else {
                return null;
            }
        }

        if (remainder > 0) {
            bufferFromCard = TransmitApdu(bufferToCard, 512);
            if (bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90
                    && bufferFromCard[bufferFromCard.length - 1] == 0x00) {
                System.arraycopy(bufferFromCard, 0, random, loop * 256, remainder);
            } else {
                return null;
            }
        }

        return random;
    }

    /**
     * 读取容器信息
     */
    private void GetAllContainerInfo(byte[] container_info) {
        // Parses the 8 container records of 76 bytes each, one after another; record i starts at i
        // × 76.
        for (int i = 0; i < 8; i++) {
            m_containers[i] = new Container();

            // Offset 0 holds the container type, which GetKeypairInfo maps to an algorithm and
            // size.
            m_containers[i].m_type = container_info[i * CONTAINER_INFO_LENGTH + 0] & 0xFF;

            // Two-byte ids are big-endian; masking removes sign extension, so bytes 0x30, 0x01
            // give 0x3001.
            m_containers[i].m_container_id = (((container_info[i * CONTAINER_INFO_LENGTH + 1])) << 8) & 0xFF00;
            m_containers[i].m_container_id |= container_info[i * CONTAINER_INFO_LENGTH + 2] & 0xFF;

            m_containers[i].m_container_sid = container_info[i * CONTAINER_INFO_LENGTH + 3] & 0xFF;

            m_containers[i].m_sign_keypair_id = container_info[i * CONTAINER_INFO_LENGTH + 4] & 0xFF;

            m_containers[i].m_sign_certificate_id = (((container_info[i * CONTAINER_INFO_LENGTH + 5])) << 8) & 0xFF00;
            m_containers[i].m_sign_certificate_id |= container_info[i * CONTAINER_INFO_LENGTH + 6] & 0xFF;

            m_containers[i].m_sign_certificate_sid = container_info[i * CONTAINER_INFO_LENGTH + 7] & 0xFF;

            m_containers[i].m_enc_keypair_id = container_info[i * CONTAINER_INFO_LENGTH + 8] & 0xFF;

            m_containers[i].m_enc_certificate_id = (((container_info[i * CONTAINER_INFO_LENGTH + 9])) << 8) & 0xFF00;
            m_containers[i].m_enc_certificate_id |= container_info[i * CONTAINER_INFO_LENGTH + 10] & 0xFF;

            m_containers[i].m_enc_certificate_sid = container_info[i * CONTAINER_INFO_LENGTH + 11] & 0xFF;

            // Offsets 12 to 75 hold the 64-byte label; Container is taken to provide a 64-byte
            // m_label.
            System.arraycopy(container_info, i * CONTAINER_INFO_LENGTH + 12, m_containers[i].m_label, 0, 64);
        }
    }

    /**
     * 获取所有密钥对信息
     */
    private void GetAllKeypairInfo() {
        // New handles are filled from each container; only those that received a nonzero size are
        // kept.
        for (int i = 0; i < 8; i++) {
            SPI_KEYPAIR_HANDLE signKeypair = new SPI_KEYPAIR_HANDLE();
            SPI_KEYPAIR_HANDLE encKeypair = new SPI_KEYPAIR_HANDLE();
            GetKeypairInfo(m_containers[i], signKeypair, encKeypair);
            // A size of 0 means no keypair: type 0, an unknown type or keypair id 0xFF.
            if (signKeypair.m_bits != 0) {
                signKeypair.m_keytype = 2;
                signKeypair.m_index = i;
                signKeypair.m_device = this;
                m_keypairs[m_keypairCount] = signKeypair;
                m_keypairCount++;
            }

            if (encKeypair.m_bits != 0) {
                // Type 1 is set here, which replaces the 2 written by GetKeypairInfo.
                encKeypair.m_keytype = 1;
                encKeypair.m_index = i;
                encKeypair.m_device = this;
                m_keypairs[m_keypairCount] = encKeypair;
                m_keypairCount++;
            }
        }
    }

    /**
     * Selects fileId with the same command as SelectFile and returns the 2-byte size found just
     * before the status word; a non-9000 status throws. The file stays selected for later reads
     * and writes.
     */
    private int GetBinaryFileLength(int fileId) throws PkiException {
        byte[] bufferToCard = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
        bufferToCard[5] = (byte) ((fileId >> 8) & 0xFF);
        bufferToCard[6] = (byte) (fileId & 0xFF);
        byte[] bufferFromCard = TransmitApdu(bufferToCard, 128);
        if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90)
                || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            throw new CryptoException("not exist. fid = " + fileId);
        }

        if ((bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90)
                && (bufferFromCard[bufferFromCard.length - 1] == 0x00)) {
            if (bufferFromCard.length < 4) {
                throw new CryptoException("get file info fail. fid : " + fileId);
            }

            // The size comes from the two bytes before the status word; for example 0x03, 0x20
            // give 800.
            int length = (((bufferFromCard[bufferFromCard.length - 4]) << 8) & 0xFF00)
                    | (bufferFromCard[bufferFromCard.length - 3] & 0xFF);

            return length;
        } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x6A)
                && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            throw new CryptoException("file not exist. fid : " + fileId);
        }

        throw new CryptoException("select file fail. fid : " + fileId);
    }

    /**
     * Leaves the certificate file selected and returns its big-endian 2-byte length prefix, or -1
     * on failure.
     */
    private int GetCertificateLegnth(int certificateId) throws PkiException {
        if (SelectFile(certificateId) != 0x9000) {
            return -1;
        }
        byte[] tmp2 = new byte[2];
        // length
        if (ReadBinaryFile(0, tmp2, 2) != 1) {
            return -1;
        }
        // For example the prefix bytes 0x03, 0x1A give 794.
        return (((tmp2[0]) << 8) & 0xFF00) | (tmp2[1] & 0xFF);
    }

    /**
     * Returns the table slot whose first two bytes equal dataId; the master file must be exactly
     * 800 bytes long, and a missing entry throws.
     */
    private int GetDataIndex(int dataId) throws PkiException {
        byte[] tmp64 = new byte[64];
        int length = GetBinaryFileLength(MASTER_FILE_ID);
        if (length != MASTER_FILE_LEN) {
            throw new CryptoException("file length error, fid=" + MASTER_FILE_ID);
        }
        // Reads the 64-byte data table at offset 800 − 64 = 736.
        if (ReadBinaryFile(length - 64, tmp64, 64) != 1) {
            throw new CryptoException("read file data fail, fid=" + MASTER_FILE_ID);
        }

        for (int i = 0; i < 16; i++) {
            // Only the fid bytes are compared; the short-id bytes are ignored.
            if (tmp64[(4 * i)] == (byte) ((dataId >> 8) & 0xFF)) {
                if (tmp64[((4 * i) + 1)] == (byte) (dataId & 0xFF)) {
                    return i;
                }
            }
        }

        throw new CryptoException("not exist.");
    }

    /**
     * Returns the first all-zero slot in the data table, or -1 when none is free, after scanning
     * all 16 slots so that a fid already listed throws.
     */
    private int GetInvalidFileIndex(int fileId) throws PkiException {
        byte[] tmp64 = new byte[64];
        int length = GetBinaryFileLength(MASTER_FILE_ID);
        if (length != MASTER_FILE_LEN) {
            throw new CryptoException("Select Master File fail.");
        }
        if (ReadBinaryFile(length - 64, tmp64, 64) != 1) {
            throw new CryptoException("Read file data fail. fid : " + MASTER_FILE_ID);
        }

        byte[] EMPTY_DATA_FILE = new byte[4];
        Arrays.fill(EMPTY_DATA_FILE, (byte) 0);
        int index = -1;

        // Free slots are remembered but not compared, so an all-zero entry never counts as a fid
        // match.
        for (int i = 0; i < 16; i++) {
            byte[] idx = new byte[4];
            System.arraycopy(tmp64, (4 * i), idx, 0, 4);
            if (Arrays.equals(EMPTY_DATA_FILE, idx)) {
                if (index == -1) {
                    index = i;
                }
                continue;
            }

            if (tmp64[(4 * i)] == (byte) ((fileId >> 8) & 0xFF)) {
                if (tmp64[((4 * i) + 1)] == (byte) (fileId & 0xFF)) {
                    throw new CryptoException("file exist. fid : " + fileId);
                }
            }
        }
        return index;
    }

    /**
     * Fills algorithm, size, certificate flag and label for a container's keypairs; containers of
     * type 0 or of an unknown type leave both handles at size 0.
     */
    private void GetKeypairInfo(Container container,
                                SPI_KEYPAIR_HANDLE signKeypair, SPI_KEYPAIR_HANDLE encKeypair) {
        if ((null == signKeypair) || (null == encKeypair)) {
            return;
        }
        if (container.m_type == 0) {
            return;
        }

        int algo = 0;
        int bits = 0;
        // Type 0x11 gives RSA 1024, 0x12 gives RSA 2048 and 0x21 gives algorithm 4 with 256 bits.
        if (container.m_type == 0x11) {
            algo = 1;
            bits = 1024;
        } else if (container.m_type == 0x12) {
            algo = 1;
            bits = 2048;
        } else if (container.m_type == 0x21) {
            algo = 4;
            bits = 256;
        } else {
            return;
        }

        // Keypair id 0xFF means the container has no keypair of that kind.
        if (container.m_sign_keypair_id != 0xFF) {
            if (null != signKeypair) {
                signKeypair.m_algo = algo;
                signKeypair.m_bits = bits;
                signKeypair.m_keytype = 2;
                signKeypair.m_hasCert = 0;
                // The certificate flag is set for any certificate id other than 0xFFFF.
                if (container.m_sign_certificate_id != 0xFFFF) {
                    signKeypair.m_hasCert = 1;
                }
                System.arraycopy(container.m_label, 0, signKeypair.m_label, 0, 64);
            }
        }

        if (container.m_enc_keypair_id != 0xFF) {
            if (null != encKeypair) {
                encKeypair.m_algo = algo;
                encKeypair.m_bits = bits;
                encKeypair.m_keytype = 2;
                encKeypair.m_hasCert = 0;
                if (container.m_enc_certificate_id != 0xFFFF) {
                    encKeypair.m_hasCert = 1;
                }
                System.arraycopy(container.m_label, 0, encKeypair.m_label, 0, 64);
            }
        }
    }

    /**
     * Reads byte_count bytes from the currently selected file starting at offset; it returns 1 on
     * success, -8 for 6982, -7 for 6985 and 0 otherwise.
     */
    private int ReadBinaryFile(int offset, byte[] data, int byte_count)
            throws PkiException {
        byte[] bufferFromCard;
        int loop = byte_count / 2048;
        int remainder = byte_count % 2048;
        // Two templates: a 7-byte form with a 3-byte extended Le and a 5-byte form with a 1-byte
        // Le.
        byte[] bufferToCard = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] tmpByte = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x00};
        int index = 0;
        // Full 2048-byte chunks use extended Le 00 08 00; for example 5000 bytes are read as two
        // chunks plus a 904-byte remainder.
        for (int i = 0; i < loop; i++) {
            // The offset goes into P1 and P2, so only the low 16 bits are sent.
            bufferToCard[2] = (byte) ((offset >> 8) & 0xFF);
            bufferToCard[3] = (byte) (offset & 0xFF);
            bufferToCard[5] = (byte) (0x08);
            bufferToCard[6] = (byte) (0x00);
            bufferFromCard = TransmitApdu(bufferToCard, (2048 + 2));
            if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                    && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -8;
            } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                    && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x85 & 0xFF))) {
                return -7;
            } else if (bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90
                    && bufferFromCard[bufferFromCard.length - 1] == 0x00) {
                if (bufferFromCard.length != (2048 + 2))
                    return 0;
                System.arraycopy(bufferFromCard, 0, data, index, bufferFromCard.length - 2);
            } else {
                return 0;
            }

            offset += 2048;
            index += 2048;
        }

        if (remainder > 0) {
            // A remainder of 256 or more needs an extended Le; for example 904 is sent as 00 03
            // 88.
            if (remainder >= 256) {
                bufferToCard[2] = (byte) ((offset >> 8) & 0xFF);
                bufferToCard[3] = (byte) (offset & 0xFF);
                bufferToCard[5] = (byte) (((remainder) >> 8) & 0xFF);
                bufferToCard[6] = (byte) ((remainder) & 0xFF);
                bufferFromCard = TransmitApdu(bufferToCard, (remainder + 2));
            } else {
                tmpByte[2] = (byte) ((offset >> 8) & 0xFF);
                tmpByte[3] = (byte) (offset & 0xFF);
                tmpByte[4] = (byte) ((remainder) & 0xFF);
                bufferFromCard = TransmitApdu(tmpByte, (remainder + 2));
            }

            if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                    && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -8;
            } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                    && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x85 & 0xFF))) {
                return -7;
            } else if (bufferFromCard[bufferFromCard.length - 2] == (byte) 0x90
                    && bufferFromCard[bufferFromCard.length - 1] == 0x00) {
                if (bufferFromCard.length != (remainder + 2))
                    return 0;
                System.arraycopy(bufferFromCard, 0, data, index, bufferFromCard.length - 2);
            } else {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Selects 3F00 and then 1F01; it returns 1 only when both return 9000. Most public operations
     * call it first.
     */
    private int SelectDF() throws PkiException {
        if (SelectFile(0x3F00) != 0x9000) {
            return 0;
        }
        if (SelectFile(0x1F01) != 0x9000) {
            return 0;
        }
        return 1;

    }

    /**
     * Sends 00 A4 00 00 02 with the file id and returns the 16-bit status word, for example 0x9000
     * on success.
     */
    private int SelectFile(int file_id) throws PkiException {
        byte[] bufferToCard = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
        bufferToCard[5] = (byte) ((file_id >> 8) & 0xFF);
        bufferToCard[6] = (byte) (file_id & 0xFF);

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 128);
        int errorCode = (((bufferFromCard[bufferFromCard.length - 2] << 8)) & 0xFF00)
                | (bufferFromCard[bufferFromCard.length - 1] & 0xFF);

        return errorCode;
    }

    /**
     * The data field is 0x80, container short id, signing keypair id, 0x21, followed by the data;
     * for example 35 bytes of data give Lc 39. The response minus the status word is the
     * signature.
     */
    private byte[] SignRSA(int containerIndex, byte[] data) throws PkiException {
        byte[] bufferToCard;
        if (data.length < 256) {
            bufferToCard = new byte[9 + data.length];
            bufferToCard[0] = 0x00;
            bufferToCard[1] = 0x2A;
            bufferToCard[2] = (byte) 0x80;
            bufferToCard[3] = (byte) (0x86 & 0xFF);
            bufferToCard[4] = (byte) ((data.length + 4) & 0xFF);
            bufferToCard[5] = (byte) (0x80 & 0xFF);
            bufferToCard[6] = (byte) (m_containers[containerIndex].m_container_sid & 0xFF);
            bufferToCard[7] = (byte) (m_containers[containerIndex].m_sign_keypair_id & 0xFF);
            bufferToCard[8] = 0x21;
            System.arraycopy(data, 0, bufferToCard, 9, data.length);
        } else {
            // Extended Lc form: a zero byte, then the 2-byte length of prefix plus data.
            bufferToCard = new byte[11 + data.length];
            bufferToCard[0] = 0x00;
            bufferToCard[1] = 0x2A;
            bufferToCard[2] = (byte) 0x80;
            bufferToCard[3] = (byte) (0x86 & 0xFF);
            bufferToCard[4] = (byte) (0x00);
            bufferToCard[5] = (byte) (((data.length + 4) >> 8) & 0xFF);
            bufferToCard[6] = (byte) ((data.length + 4) & 0xFF);
            bufferToCard[7] = (byte) (0x80 & 0xFF);
            bufferToCard[8] = (byte) (m_containers[containerIndex].m_container_sid & 0xFF);
            bufferToCard[9] = (byte) (m_containers[containerIndex].m_sign_keypair_id & 0xFF);
            bufferToCard[10] = 0x21;
            System.arraycopy(data, 0, bufferToCard, 11, data.length);
        }

        byte[] bufferFromCard = TransmitApdu(bufferToCard, 512);
        if ((bufferFromCard[bufferFromCard.length - 2] == 0x69)
                && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            throw new AccessDeniedException("not verify pwd.");
        } else if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90)
                || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            throw new CryptoException("signature fail.");
        }

        byte[] signData = new byte[bufferFromCard.length - 2];

        System.arraycopy(bufferFromCard, 0, signData, 0, bufferFromCard.length - 2);

        return signData;
    }

    /**
     * Sends the command and returns a copy of exactly length bytes of the response buffer, so
     * callers read the status word from the last two bytes of that array; an error code other than
     * FT_SUCCESS throws.
     */
    private byte[] TransmitApdu(byte[] bufferToCard, int length)
            throws PkiException {
        Integer len = new Integer(length);
        byte[] bufferFromCard = new byte[len];
        FTUserErrCode errorCode = ftInterface.sendApdu(bufferToCard, bufferFromCard, len);
        if (FTUserErrCode.FT_SUCCESS != errorCode) {
            throw new CryptoException("" + errorCode);
        }
        byte[] realBuffer = new byte[len];
        System.arraycopy(bufferFromCard, 0, realBuffer, 0, len);
        return realBuffer;
    }

    /**
     * 解锁密码
     */
    private int UnlockPwd(String lockPwd, String newPwd) throws PkiException {
        // Same structure as ChangePwd, but the key comes from the unlock PIN digest and the
        // command is 00 2C (44 decimal) 00 00 with Lc 24.
        if (this.AuthMasterKeyDF() != 1) {
            return 0;
        }
        byte[] bufferToCard = new byte[29];
        byte[] hash = CalculateHashMD5(lockPwd.getBytes());
        if (null == hash || hash.length != 16) {
            // 未成功获取hash结果
            return 0;
        }
        byte[] oldPasswordHash = hash;

        hash = CalculateHashMD5(newPwd.getBytes());
        if (null == hash || hash.length != 16) {
            // 未成功获取hash结果
            return 0;
        }
        byte[] newPasswordHash = hash;

        byte[] random = GenerateRandom(8);
        if (null == random || random.length != 8) {
            // 未成功获取随机数
            return 0;
        }

        // Builds the key as 16 digest bytes followed by the first 8 again, and the plaintext as 8
        // challenge bytes followed by the 16-byte new-PIN digest.
        byte[] unlockKey = new byte[24];
        System.arraycopy(oldPasswordHash, 0, unlockKey, 0, 16);
        System.arraycopy(oldPasswordHash, 0, unlockKey, 16, 8);

        byte[] adata = new byte[24];
        System.arraycopy(random, 0, adata, 0, random.length);
        System.arraycopy(newPasswordHash, 0, adata, 8, newPasswordHash.length);

        byte[] oData = DES_ECB(1, 12582912, unlockKey, adata);
        if (null == oData || oData.length != 24) {
            // 加密失败
            return 0;
        }

        bufferToCard[0] = 0;
        bufferToCard[1] = 44;
        bufferToCard[2] = 0;
        bufferToCard[3] = 0;
        bufferToCard[4] = 24;
        System.arraycopy(oData, 0, bufferToCard, 5, oData.length);
        // 直接设置为未登录 再设置新密码
        m_isLogin = 0;
        m_pwd = "";
        // Login was cleared before sending, so a failed unlock leaves the user logged out; status
        // 63C0 to 63CF gives -5.
        byte[] bufferFromCard = TransmitApdu(bufferToCard, 64);
        int errorCode = (((bufferFromCard[bufferFromCard.length - 2] << 8)) & 0xFF00)
                | (bufferFromCard[bufferFromCard.length - 1] & 0xFF);
        if (errorCode != 0x9000) {
            if ((0x63C0 <= errorCode) && (0x63CF >= errorCode)) {
                return -5;
            }
            return 0;
        }

        // After a successful unlock the new PIN becomes the cached login.
        m_isLogin = 1;
        m_pwd = newPwd;
        return 1;
    }

    /**
     * Rewrites one 4-byte entry {fid high, fid low, 0, short id} in the 64-byte data table by
     * reading the table, patching it and writing it back; the master file must be exactly 800
     * bytes long.
     */
    private void UpdateMasterFile(int fileId, int sfi, int index) throws PkiException {
        byte[] tmp = new byte[64];
        byte[] fileInfo = new byte[4];
        int length = 0;
        length = GetBinaryFileLength(MASTER_FILE_ID);
        if (length != MASTER_FILE_LEN) {
            throw new CryptoException("file len error. fid :" + MASTER_FILE_ID);
        }
        length = length - 64;
        // GetBinaryFileLength left the master file selected, so this read and the write below act
        // on it.
        if (ReadBinaryFile(length, tmp, 64) != 1) {
            throw new CryptoException("read file data fail. fid : " + MASTER_FILE_ID);
        }

        fileInfo[0] = (byte) ((fileId >> 8) & 0xFF);
        fileInfo[1] = (byte) (fileId & 0xFF);
        fileInfo[2] = 0;
        fileInfo[3] = (byte) (sfi & 0xFF);

        // Entry index starts at byte 4 × index; for example slot 3 covers bytes 12 to 15 of the
        // table.
        System.arraycopy(fileInfo, 0, tmp, 4 * index, 4);

        if (WriteBinaryFile(length, tmp, 64) != 1) {
            throw new CryptoException("update file data fail. fid : " + MASTER_FILE_ID);
        }
    }

    /**
     * 验证密码
     */
    private int VerifyPwd(int type, String pin) throws PkiException {
        // Authenticates the card first, then proves the PIN by encrypting a fresh 8-byte challenge
        // with a 24-byte key built from the PIN digest; it returns 1, -5 for status 63C0 to 63CF,
        // or 0.
        if (this.AuthMasterKeyDF() != 1) {
            return 0;
        }

        byte[] bufferToCard = new byte[13];
        byte[] oData;

        byte[] hash = CalculateHashMD5(pin.getBytes());
        if (null == hash || hash.length != 16) {
            // 未成功获取hash结果
            return 0;
        }
        byte[] passwordHash = hash;

        byte[] unlockKey = new byte[24];
        System.arraycopy(passwordHash, 0, unlockKey, 0, 16);
        System.arraycopy(passwordHash, 0, unlockKey, 16, 8);

        byte[] random = GenerateRandom(8);
        if (null == random || random.length == 0) {
            return 0;
        }

        // The cryptogram is copied after the 5-byte header of the 13-byte command, which leaves
        // room for 8 bytes.
        oData = DES_ECB(1, 12582912, unlockKey, random);
        if (null == oData || oData.length == 1) {
            // 加密失败
            return 0;
        }
        // Type 1 sends 00 20 (32 decimal) 00 00 08; any other type sends 00 2C (44 decimal) 02 00
        // 08.
        if (type == 1) {
            bufferToCard[0] = 0;
            bufferToCard[1] = 32;
            bufferToCard[2] = 0;
            bufferToCard[3] = 0;
            bufferToCard[4] = 8;
        } else {
            bufferToCard[0] = 0;
            bufferToCard[1] = 44;
            bufferToCard[2] = 2;
            bufferToCard[3] = 0;
            bufferToCard[4] = 8;
        }
        System.arraycopy(oData, 0, bufferToCard, 5, oData.length);

        int errorCode = -1;
        byte[] bufferFromCard = TransmitApdu(bufferToCard, 64);

        errorCode = (((bufferFromCard[bufferFromCard.length - 2] << 8)) & 0xFF00)
                | (bufferFromCard[bufferFromCard.length - 1] & 0xFF);
        if (errorCode != 0x9000) {
            // A failed type-1 check logs the user out; only a successful one sets the login and
            // caches the PIN.
            if (type == 1) {
                m_isLogin = 0;
                m_pwd = "";
            }

            if ((0x63C0 <= errorCode) && (0x63CF >= errorCode)) {
                return -5;
            }

            return 0;
        }

        if (type == 1) {
            m_isLogin = 1;
            m_pwd = pin;
        }
        return 1;
    }

    /**
     * Writes byte_count bytes to the currently selected file starting at offset; it returns 1 on
     * success, -8 for 6982, -7 for 6A82 and 0 otherwise.
     */
    private int WriteBinaryFile(int offset, byte[] data, int byte_count) throws PkiException {
        int loop = byte_count / 1024;
        int remainder = byte_count % 1024;
        byte[] bufferToCard;
        byte[] bufferFromCard;

        int index = 0;
        for (int i = 0; i < loop; i++) {
            // Full chunks are 1024 bytes with extended Lc 00 04 00; for example 1500 bytes are
            // sent as one chunk plus a 476-byte remainder.
            bufferToCard = new byte[7 + 1024];
            bufferToCard[0] = (byte) 0x80;
            bufferToCard[1] = (byte) (0xD6 & 0xFF);
            bufferToCard[2] = (byte) ((offset >> 8) & 0xFF);
            bufferToCard[3] = (byte) (offset & 0xFF);
            bufferToCard[4] = (byte) (0x00);
            bufferToCard[5] = (byte) (0x04);
            bufferToCard[6] = (byte) (0x00);
            System.arraycopy(data, index, bufferToCard, 7, 1024);
            bufferFromCard = TransmitApdu(bufferToCard, 64);
            if ((bufferFromCard[bufferFromCard.length - 2] == 0x69) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -8;
            } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x6A) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -7;
            } else if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90
                    || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
                return 0;
            }

            offset += 1024;
            index += 1024;
        }
        if (remainder > 0) {
            // A remainder of 256 or more uses extended Lc (476 becomes 00 01 DC); smaller
            // remainders use a one-byte Lc.
            if (remainder >= 256) {
                bufferToCard = new byte[7 + remainder];
                bufferToCard[0] = (byte) 0x80;
                bufferToCard[1] = (byte) (0xD6 & 0xFF);
                bufferToCard[2] = (byte) ((offset >> 8) & 0xFF);
                bufferToCard[3] = (byte) (offset & 0xFF);
                bufferToCard[4] = (byte) (0x00);
                bufferToCard[5] = (byte) (((remainder) >> 8) & 0xFF);
                bufferToCard[6] = (byte) (((remainder)) & 0xFF);
                System.arraycopy(data, index, bufferToCard, 7, remainder);

            } else {
                bufferToCard = new byte[5 + remainder];
                bufferToCard[0] = (byte) 0x80;
                bufferToCard[1] = (byte) (0xD6 & 0xFF);
                bufferToCard[2] = (byte) ((offset >> 8) & 0xFF);
                bufferToCard[3] = (byte) (offset & 0xFF);
                bufferToCard[4] = (byte) (((remainder)) & 0xFF);
                System.arraycopy(data, index, bufferToCard, 5, remainder);
            }

            bufferFromCard = TransmitApdu(bufferToCard, 64);
            if ((bufferFromCard[bufferFromCard.length - 2] == 0x69) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -8;
            } else if ((bufferFromCard[bufferFromCard.length - 2] == 0x6A) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
                return -7;
            } else if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90
                    || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Runs three commands in order, each of which must return 9000: a setup command, the digest
     * sent with a one-byte Lc (so at most 255 bytes) and the sign command that names the
     * container's signing key. The response then splits into two 32-byte halves.
     */
    public byte[] SignSM2(int containerIndex, byte[] data) throws PkiException {
        byte[] bufferToCard;
        // The setup command is only 4 bytes long, with no Lc or Le.
        byte[] bufferFromCard = TransmitApdu(new byte[]{0x00, 0x22, (byte) 0xF3, 0x00}, 256);
        if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90
             || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
           throw new CryptoException("signatrue fail.");
        }

        bufferToCard = new byte[5 + data.length];
        bufferToCard[0] = 0x00;
        bufferToCard[1] = 0x2A;
        bufferToCard[2] = (byte) 0x90;
        bufferToCard[3] = (byte) (0x81 & 0xFF);
        bufferToCard[4] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, bufferToCard, 5, data.length);
        bufferFromCard = TransmitApdu(bufferToCard, 256);
        if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90 || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
            throw new CryptoException("signatrue fail.");
        }

        // Data field 0x42, container short id, signing keypair id, 0x11, with Lc 04.
        bufferToCard = new byte[] { 0x00, 0x2A, (byte) 0x9E, 0x00, 0x04, 0x42,
                (byte) (m_containers[containerIndex].m_container_sid & 0xFF),
                (byte) (m_containers[containerIndex].m_sign_keypair_id & 0xFF), 0x11 };
        bufferFromCard = TransmitApdu(bufferToCard, 256);
        if ((bufferFromCard[bufferFromCard.length - 2] == 0x69) && (bufferFromCard[bufferFromCard.length - 1] == (byte) (0x82 & 0xFF))) {
            throw new AccessDeniedException("permission denied");
        } else if ((bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90) || (bufferFromCard[bufferFromCard.length - 1] != 0x00)) {
            throw new CryptoException("signatrue fail.");
        }


        // The first 32 bytes are taken as r and the next 32 as s; each becomes an unsigned
        // BigInteger before the DER encoding.
        byte[] sign = new byte[32];
        System.arraycopy(bufferFromCard, 0, sign, 0, 32);
        byte[] sign2 = new byte[32];
        System.arraycopy(bufferFromCard, 32, sign2, 0, 32);

        // toByteArray adds a leading 0x00 when the top bit is set, so a 32-byte value like that
        // comes out as 33 bytes.
        return encodeECCSignature(new BigInteger(1, sign).toByteArray(), new BigInteger(1, sign2).toByteArray());
    }

    /**
     * 将 r、s 编码为 DER 格式的 SEQUENCE { INTEGER r, INTEGER s }
     */
    private byte[] encodeECCSignature(byte[] r, byte[] s) {
        // Builds SEQUENCE { INTEGER r, INTEGER s } in a 128-byte scratch buffer with one-byte
        // lengths; two 33-byte integers give 2 + 35 + 35 = 72 bytes, which still fits.
        byte[] buf = new byte[128];

        buf[0] = 0x30;
        buf[2] = 2;

        int i = 0;
        // A leading byte with its top bit set would read as negative, so a 0x00 byte is put before
        // the integer and the length grows by 1.
        if ((r[0] & 0x80) == 0) {
            buf[3] = (byte) (r.length & 0xFF);
            i = 4;
        } else {
            buf[3] = (byte) ((r.length + 1) & 0xFF);
            buf[4] = 0;
            i = 5;
        }

        System.arraycopy(r, 0, buf, i, r.length);
        i += r.length;
        buf[i] = 2;
        i++;
        if ((s[0] & 0x80) == 0) {
            buf[i] = (byte) (s.length & 0xFF);
            i++;
        } else {
            buf[i] = (byte) ((s.length + 1) & 0xFF);
            i++;
            buf[i] = 0;
            i++;
        }

        System.arraycopy(s, 0, buf, i, s.length);
        i += s.length;

        // The sequence length excludes the 2-byte header; for example i = 72 gives 70.
        buf[1] = (byte) ((i - 2) & 0xFF);

        byte[] sig = new byte[i];

        System.arraycopy(buf, 0, sig, 0, i);

        return sig;
    }

    /**
     * Returns null unless mode has 8 characters; the read and write rights are taken from bytes 1
     * to 3 of Util.fromHex(mode).
     */
    private DataRight getFileRight(String mode) throws PkiException {
        DataRight right = new DataRight();
        if (8 != mode.length()) {
            return null;
        }

        byte[] tmp = Util.fromHex(mode);

        // The first of bytes 1, 2 and 3 with bit 0 set gives read right 0x10, 0x11 or 0x12; for
        // example "00010200" gives 0x10. If none is set, the DataRight default stays.
        if ((tmp[1] & 1) != 0) {
            right.readRight = 0x10;
        } else if ((tmp[2] & 1) != 0) {
            right.readRight = 0x11;
        } else if ((tmp[3] & 1) != 0) {
            right.readRight = 0x12;
        }

        // Bit 1 picks the write right the same way; for "00010200" byte 2 gives 0x11.
        if ((tmp[1] & 2) != 0) {
            right.writeRight = 0x10;
        } else if ((tmp[2] & 2) != 0) {
            right.writeRight = 0x11;
        } else if ((tmp[3] & 2) != 0) {
            right.writeRight = 0x12;
        }

        return right;
    }

    /**
     * Fetches an 8-byte challenge, encrypts it with a fixed 24-byte key and sends the result as 00
     * 82 01 00 08; it returns 1 only when both steps return 9000.
     */
    private int AuthMasterKeyDF() throws PkiException {
        byte[] bufferFromCard = TransmitApdu(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, 10);
        if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90
                || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
            return 0;
        }

        byte[] random = new byte[8];
        System.arraycopy(bufferFromCard, 0, random, 0, 8);

        // The key is built fresh on each call and zero-filled right after the encryption below.
        byte[] key = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C,
                0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18};

        byte[] adata = DES_ECB(1, 12582912, key, random);
        Arrays.fill(key, (byte) 0);

        // Only an empty result counts as a failed encryption here.
        if (0 == adata.length) {
            return 0;
        }
        byte[] bufferToCard = new byte[adata.length + 5];
        bufferToCard[0] = 0x00;
        bufferToCard[1] = (byte) (0x82 & 0xFF);
        bufferToCard[2] = 0x01;
        bufferToCard[3] = 0x00;
        bufferToCard[4] = 0x08;
        System.arraycopy(adata, 0, bufferToCard, 5, adata.length);

        bufferFromCard = TransmitApdu(bufferToCard, 64);
        if (bufferFromCard[bufferFromCard.length - 2] != (byte) 0x90
                || bufferFromCard[bufferFromCard.length - 1] != 0x00) {
            // 认证主密钥失败
            return 0;
        }

        return 1;
    }

}
