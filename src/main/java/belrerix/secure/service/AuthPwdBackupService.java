/*
 * A bound Android service that stores and restores a protected backup string per label. Clients
 * talk to it through the Messenger that LocalBinder exposes, and MessageHandler runs every request
 * on one background HandlerThread. Saving encrypts the secret with the KeyStoreManager key for the
 * label, then applies a one-time pad derived from the auth id, then encrypts again with a
 * CryptoProvider, and writes one file per label under storagePath. Exporting peels those layers
 * off in reverse order. The service needs onStartCommand before any messages arrive, because it
 * creates the handler and messenger there, and it needs setKeyStoreManager before the backup and
 * remove requests.
 */
package belrerix.secure.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelveno.util1.AlgorithmType;
import com.pelveno.util1.AuthStatus;
import com.pelveno.util1.CodecUtils;
import com.pelveno.util1.CryptoFactory;
import com.pelveno.util1.CryptoProvider;
import com.pelveno.util1.KeyMixer;
import com.pelveno.util1.KeyStoreManager;
import com.pelveno.util1.StringConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.util.UUID;

/**
 * 密码备份功能服务,提供派生Key的存贮,使用和恢复等功能
 */
public final class AuthPwdBackupService extends Service {

    /**
     * Shared instance through which callers read the three service-local message codes (register,
     * unregister, operate-done).
     */
    public static final MessageCodes Companion = new MessageCodes();
    private final String logTag = (getClass().getSimpleName());
    private Messenger messenger;
    private IBinder binder;
    private String storagePath;
    /**
     * Holds the id of the most recent start request, or -1 until onStartCommand has run.
     */
    private int startId = -1;
    private KeyStoreManager keyStoreManager = null;
    private Messenger kmsMessenger = null;
    private Messenger clientsMessenger = null;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Byte payload taken from the latest start intent; export requests answer with an error while
     * it is null.
     */
    private byte[] data;
    /**
     * Wall-clock time of the latest onStartCommand in milliseconds, read by exportBackup.
     */
    private long startTime;

    /**
     * The three codes are kept distinct so that handleMessage can tell them apart from the
     * AuthStatus codes it also dispatches on.
     */
    private static int msgRegister = 24581;
    private static int msgUnregister = 24582;
    private static int msgOperateDone = 24583;

    /**
     * 构建发送Message的Bundle
     *
     * @param msgType message类型
     * @param result  结果
     * @param error   错误信息
     * @return Bundle
     */
    private Bundle buildResultBundle(int msgType, Object result, String error) {
        // Every reply carries the message type under the COMMON key. A String or Boolean result
        // goes under RESULT, and any other result type is silently left out, so Boolean.valueOf is
        // used before every boolean reply.
        Bundle data = new Bundle();
        String commonStr = StringConstants.get(StringConstants.StringKey.RESULT);
        String errStr = StringConstants.get(StringConstants.StringKey.ERROR);
        data.putInt(StringConstants.get(StringConstants.StringKey.COMMON), msgType);

        if (result != null) {
            // The type is matched by exact class name, so only String and Boolean themselves match
            // and subclasses would not.
            String type = result.getClass().getName();

            if (type.equals(String.class.getName())) {
                data.putString(commonStr, (String) result);
            } else if (type.equals(Boolean.class.getName())) {
                data.putBoolean(commonStr, (boolean) result);
            }
        }

        if (error != null) {
            data.putString(errStr, error);
        }
        return data;
    }

    /**
     * 通过名字查找已经建立的Key对应的备份文件
     * 根据label去匹配
     *
     * @param Label 根据key的标签查找备份文件
     * @return 备份文件
     */
    private File findBackupFile(final String Label) {
        // Returns the first directory entry whose name starts with the label's prefix, or null
        // when the directory is missing, empty, or has no match. Because saveBackup leaves one
        // file per label, normally at most one entry matches.
        File dir = new File(storagePath);
        File bf = null;

        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files.length == 0) {
                return null;
            }

            // The prefix must be built the same way as in storeBackupFile, or existing backups
            // will never be found.
            final String perfix = StringConstants.wrapInBrackets(Label);
            files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (null == name) {
                        return false;
                    } else {
                        Log.d(logTag, "Found file name = " + name);
                    }
                    if (name.startsWith(perfix)) {
                        Log.d(logTag, "Get file name = " + name);
                        return true;
                    }
                    return false;
                }
            });

            // If several entries match, the one picked depends on listFiles order, which the
            // platform does not specify.
            if (null != files && !(files.length == 0)) {
                bf = files[0];
            }
        }

        return bf;
    }


    /**
     * 导出备份
     *
     * @param data  加密后的交易源
     * @param bdata 保存了标签和认证参数的Bundle
     * @return 备份字符串
     */

    private String exportBackup(byte[] data, Bundle bdata) throws Throwable {
        // Reverses saveBackup to recover the stored string. It returns null when the label or auth
        // id is missing or a decryption step yields null, and it returns "-1" when no backup file
        // exists for the label. The handler maps these two cases to the ERROR and NOT_EXIST
        // replies.
        String authid = bdata.getString(StringConstants.get(StringConstants.StringKey.ID));
        String label = bdata.getString(StringConstants.get(StringConstants.StringKey.LABEL));

        if (null == label || null == authid) {
            return null;
        }

        File bakFile = this.findBackupFile(label);

        // The "-1" sentinel lets the caller tell a missing backup apart from a failed decryption.
        if (null == bakFile) {
            return "-1";
        }

        Log.d(logTag, "Be Export file=" + bakFile.getAbsolutePath());
        int hash = (int) ((this.startTime / 1000) % 255);
        CodecUtils.INSTANCE.xorBytes(hash, data);
        CryptoProvider cp = CryptoFactory.INSTANCE.createProvider(AlgorithmType.MD5_AES_ANDROID.toString());
        FileInputStream fin = new FileInputStream(bakFile);
        byte[] buffer = new byte[10240];
        // The buffer is sized to the file length and filled in 10 KB chunks until read returns -1
        // (or 0), so the whole file ends up in memory before decryption.
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) bakFile.length());
        int size = 0;

        try {
            do {
                size = fin.read(buffer);

                if (size > 0) {
                    baos.write(buffer, 0, size);
                }
            }
            while (size > 0);
        } finally {
            fin.close();
        }
        baos.flush();
        // Layers come off in reverse order of saveBackup: CryptoProvider first, then the auth-id
        // pad, then the KeyStore key.
        byte[] decryptData = baos.toByteArray();
        //解密备份数据
        decryptData = cp.decrypt(decryptData, this.getApplicationContext());
        baos.close();

        if (null == decryptData) {
            return null;
        }

        // The pad is rebuilt from the same UTF-8 auth id as in saveBackup, so a different auth id
        // yields bytes that the KeyStore decryption will not turn back into the original.
        KeyMixer kmr = new KeyMixer();
        Log.d(logTag, "otpConfuse");
        Log.d(logTag, "otpConfuse data length :" + decryptData.length);
        byte[] authKey = authid.getBytes(Charset.forName("utf-8"));
        authKey = kmr.generateOtp(authKey);
        //将authId混淆的结果与加密后的源混淆
        authKey = kmr.applyOtp(authKey, decryptData);
        //对混淆后的密文解密
        byte[] originalData = keyStoreManager.decrypt(authKey, label);

        if (null == originalData) {
            return null;
        }

        // The result is decoded as UTF-8, matching the string that was handed to
        // keyStoreManager.encrypt when the backup was saved.
        return new String(originalData, Charset.forName("utf-8"));
    }

    /**
     * 通知后台初始化完成动作
     */
    private void notifyOperateDone() throws RemoteException {
        // Sends an OK reply to the registered KMS messenger; with none registered it only logs and
        // nothing is sent.
        Log.d(logTag, "auth Operate Done");

        if (null == kmsMessenger) {
            Log.d(logTag, "mKMSMessenger is null");
        } else {
            Message returnMsg = Message.obtain(null, msgOperateDone);
            returnMsg.setData(buildResultBundle(msgOperateDone, StringConstants.get(StringConstants.StringKey.OK), null));
            kmsMessenger.send(returnMsg);
        }
    }


    /**
     * 删除指定标签的备份文件,KeyStore中须存在该标签的key
     */
    private boolean removeBackupByLabel(Bundle bdata) throws KeyStoreException {
        // Returns false without touching files when the directory is missing or empty, or when the
        // KeyStore holds no key for the label. Otherwise it returns whether deleteBackupsByLabel
        // found anything to delete.
        boolean result = true;
        String label = bdata.getString(StringConstants.get(StringConstants.StringKey.LABEL));
        File f = new File(storagePath);

        if (!f.exists()) {
            return false;
        } else {
            File[] files = f.listFiles();

            if (files.length == 0) {
                return false;
            } else {
                if (!keyStoreManager.hasKey(label)) {
                    return false;
                } else {
                    result = deleteBackupsByLabel(bdata);
                }
            }
        }

        return result;
    }


    /**
     * 注册Messenger client
     */
    private boolean registerClient(Messenger replyTo) {
        // Only one client slot exists: a second registration returns false and leaves the first
        // messenger in place until unregisterClient clears it.
        Log.d(logTag, "Register Messenger Client");

        if (null != clientsMessenger) {
            return false;
        }

        clientsMessenger = replyTo;
        return true;
    }

    /**
     * 注销指定的Messenger client
     * 目前只删除一个
     *
     * @param replyTo clients Messenger
     * @return 是否成功
     */
    private boolean unregisterClient(Messenger replyTo) {
        // The slot is cleared whatever messenger is passed, so any sender can unregister the
        // current client.
        Log.d(logTag, "Unregister Messenger Client");
        clientsMessenger = null;
        return true;
    }


    /**
     * 存贮备份文件
     *
     * @param data 待存贮的密文
     * @param name 标签名字
     * @return 是否存贮成功
     * @throws IOException
     */
    private boolean storeBackupFile(byte[] data, String name) throws IOException {
        // Creates the backup directory on first use and writes the data to a new file. It returns
        // false only when the directory cannot be created; write errors are rethrown as
        // IOException.
        File f = new File(storagePath);

        if (!f.exists()) {
            if (!f.mkdirs()) {
                return false;
            }
        }

        // A random UUID after the label prefix gives each save a fresh file name, so a new backup
        // never overwrites the previous one while it is being written.
        String filename = StringConstants.wrapInBrackets(name) + UUID.randomUUID().toString();
        String tname = f.getAbsolutePath() + File.separator + filename;
        Log.d(logTag, "Try to store file,file path = " + tname);
        File tf = new File(tname);
        FileOutputStream fos = new FileOutputStream(tf);
        try {
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            // On a failed write the partial file is deleted before the error propagates, so no
            // truncated backup is left behind to match the label prefix.
            tf.delete();
            fos.close();
            throw e;
        }
        Log.d(logTag, "Be Store file=" + tf.getAbsolutePath());
        return true;
    }

    /**
     * 删除所有的备份文件
     *
     * @return 是否成功删除
     * @throws KeyStoreException
     */
    private boolean removeAllBackups() throws KeyStoreException {
        // Deletes every entry in the backup directory and then every KeyStore key. Entries that
        // cannot be deleted now are scheduled for deletion at VM exit. If the directory does not
        // exist it returns false and leaves the keys untouched.
        File f = new File(storagePath);

        if (!f.exists()) {
            return false;
        } else {
            File[] files = f.listFiles();

            for (File tf : files) {
                if (!tf.delete()) {
                    tf.deleteOnExit();
                }
            }
        }

        keyStoreManager.removeKeys();
        return true;
    }


    /**
     * 保存备份动作
     *
     * @param bdata 保存了回复所需要的参数
     * @return 是否保存成功
     */
    private boolean saveBackup(Bundle bdata) throws Throwable {
        // Requires PARAM0 (the secret), ID (the auth id) and LABEL in the bundle, and returns
        // false if any is missing or any encryption layer yields null. A KeyStore key for the
        // label must already exist for keyStoreManager.encrypt to succeed.
        String backupKey = bdata.getString(StringConstants.get(StringConstants.StringKey.PARAM0));
        String authid = bdata.getString(StringConstants.get(StringConstants.StringKey.ID));
        String label = bdata.getString(StringConstants.get(StringConstants.StringKey.LABEL));

        if (null == backupKey || null == authid || null == label) {
            return false;
        } else {
      //用Keystore中指定label的key对backupKey进行加密
            byte[] backupKRet = keyStoreManager.encrypt(backupKey, label);

            if (null == backupKRet) {
                return false;
            } else {
                //取authid的字符串作为key与上面的密文混淆
                KeyMixer kmr = new KeyMixer();
                byte[] authKey = authid.getBytes(Charset.forName("utf-8"));
                authKey = kmr.generateOtp(authKey);
                backupKRet = kmr.applyOtp(authKey, backupKRet);
                Log.d(logTag, "Encrypt Done");

                if (null == backupKRet) {
                    return false;
                } else {
                    CryptoProvider cp = CryptoFactory.INSTANCE.createProvider(AlgorithmType.MD5_AES_ANDROID.toString());
                    backupKRet = cp.encrypt(backupKRet, this.getApplicationContext());

                    if (null == backupKRet) {
                        return false;
                    } else {
                        final String perfix = StringConstants.wrapInBrackets(label);
                        // The old entries are listed before the new file is written, so the
                        // cleanup loop below cannot delete the new file. The new file is stored
                        // before the old ones are removed, so a failed store keeps the previous
                        // backup.
                        File[] oldFiles = new File(storagePath).listFiles();

                        if (!storeBackupFile(backupKRet, label)) {
                            return false;
                        }

                        if (null != oldFiles) {//删除之前的备份
                            for (File old : oldFiles) {
                                if (old.isFile() && old.getName().startsWith(perfix) && !old.delete()) {
                                    old.deleteOnExit();
                                }
                            }
                        }

                        return true;
                    }
                }
            }
        }
    }

    /**
     * 删除文件名以该标签前缀开头的所有备份文件
     */
    private boolean deleteBackupsByLabel(Bundle bdata) {
        // Deletes the matching entries and returns true if at least one name carried the label's
        // prefix, and false if none did or the directory could not be listed.
        boolean status = false;
        final String perfix = StringConstants.wrapInBrackets(bdata
                .getString(StringConstants.get(StringConstants.StringKey.LABEL)));
        File f = new File(storagePath);
        File[] bfiles = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (null == name) {
                    return false;
                }

                Log.d(logTag, "On Finding Backup File, Name = " + name + " label = " + perfix);

                if (name.startsWith(perfix)) {
                    return true;
                }

                return false;
            }
        });

        if (null == bfiles || bfiles.length == 0) {
            return false;
        } else {
            // Only plain files are deleted, but any matching entry, including a directory, still
            // sets the result to true.
            for (File file : bfiles) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }

                Log.d(logTag, "Delete Backup File, decryptName = " + file.getName() + " done");
                status = true;
            }
        }

        return status;
    }

    /**
     * Like the client slot, the KMS slot holds a single messenger and refuses a second
     * registration with false.
     */
    private boolean registerKmsMessenger(Messenger replyTo) {
        if (null != kmsMessenger) {
            return false;
        } else {
            kmsMessenger = replyTo;
        }

        return true;
    }

    /**
     * The slot is cleared whatever messenger is passed.
     */
    private boolean unregisterKmsMessenger(Messenger replyTo) {
        kmsMessenger = null;
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "Bind");
        // The LocalBinder built in onCreate is returned to every binder, so all clients share the
        // same service instance and messenger.
        return this.binder;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "Create");
        // The backup directory path is the app's files directory with a constant suffix appended,
        // fixed once here for all file operations.
        this.binder = new AuthPwdBackupService.LocalBinder();
        Context tContext = this.getApplicationContext();
        File tfile = tContext.getFilesDir();
        this.storagePath = tfile.getPath()
                + StringConstants.get(StringConstants.StringKey.BELRERIX_SOURCE_BACKUP);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Destroy");

        // The thread and the KeyStore manager are released only when the handler thread is still
        // alive.
        if ((null != handlerThread) && handlerThread.isAlive()) {
            this.handlerThread.quit();
            this.handlerThread = null;
            this.keyStoreManager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "StartCommand");
        this.startId = startId;
        // Each start command replaces the payload, so exports use the data of the most recent
        // start.
        this.data = intent.getByteArrayExtra(StringConstants.get(StringConstants.StringKey.DATA));

        if (null == data) {
            Log.d(logTag, "mData is null stopSelf");
            this.stopSelf();
        }

        // Recorded on every start, even when stopSelf was requested just above.
        this.startTime = System.currentTimeMillis();

        // The handler thread, handler and messenger are created only once, on the first start.
        // Until then LocalBinder.getMessenger returns null, so binding clients must wait for a
        // start command before sending messages.
        if (null == handlerThread) {
            String msgThreadName = StringConstants.get(StringConstants.StringKey.MYHANDLERTHREAD);
            handlerThread = new HandlerThread(msgThreadName);
            handlerThread.start();
            Looper tLooper = handlerThread.getLooper();
            handler = new MessageHandler(tLooper);
            messenger = new Messenger(handler);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Must be called before any backup, remove-all or remove-by-label message arrives; only the
     * export path checks for null.
     */
    public final void setKeyStoreManager(KeyStoreManager ksm) {
        this.keyStoreManager = ksm;
    }

    /**
     * Returned from onBind so in-process callers can reach the service instance and its request
     * messenger.
     */
    public final class LocalBinder extends Binder {
        public final AuthPwdBackupService getService() {
            return AuthPwdBackupService.this;
        }

        public final Messenger getMessenger() {
            return messenger;
        }
    }

    /**
     * Has a private constructor, so callers use the single Companion instance.
     */
    public static final class MessageCodes {
        private MessageCodes() {
        }

        public final int getMsgRegister() {
            return msgRegister;
        }

        public final int getMsgUnregister() {
            return msgUnregister;
        }

        public final int getMsgOperateDone() {
            return msgOperateDone;
        }
    }

    /**
     * Bound to the handler thread's looper, so every request and file operation runs one at a time
     * on that thread, in arrival order.
     */
    final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Log.d(logTag, "Message comming");
                int code = msg.what;
                Message returnMsg;
                boolean ret;

                // Register and unregister requests for both slots reply directly to msg.replyTo
                // with a Boolean result.
                if (code == msgRegister) {
                    ret = registerKmsMessenger(msg.replyTo);
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    msg.replyTo.send(returnMsg);
                } else if (code == msgUnregister) {
                    ret = unregisterKmsMessenger(msg.replyTo);
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    msg.replyTo.send(returnMsg);
                } else if (code == AuthStatus.Companion.getMsgRegisterClient()) {
                    ret = registerClient(msg.replyTo);
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    msg.replyTo.send(returnMsg);
                } else if (code == AuthStatus.Companion.getMsgUnregisterClient()) {
                    ret = unregisterClient(msg.replyTo);
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    msg.replyTo.send(returnMsg);
                } else if (code == AuthStatus.Companion.getMsgPwdBackup()) {
                    Log.d(logTag, "Message comming MSG_PWD_BACKUP");

                    // Backup and remove requests send their replies to the registered client, not
                    // to msg.replyTo; without a registered client the request is dropped silently
                    // with no reply.
                    if (clientsMessenger == null) {
                        Log.d(logTag, "mClientsMessenger is null");
                        return;
                    }
                    ret = saveBackup(msg.getData());
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    clientsMessenger.send(returnMsg);
                } else if (code == AuthStatus.Companion.getMsgPwdExport()) {
                    Log.d(logTag, "Message comming MSG_PWD_BACKUP");

                    // A missing client or KeyStore manager drops the export request without a
                    // reply.
                    if (clientsMessenger == null || keyStoreManager == null) {
                        Log.d(logTag, "mClientsMessenger is null");
                    } else {
                        Bundle data = null;

                        if (AuthPwdBackupService.this.data != null) {
                            String origindata;

                            try {
                                // Any exception during export is turned into "-1" and so reaches
                                // the client as NOT_EXIST rather than ERROR.
                                origindata = exportBackup(AuthPwdBackupService.this.data, msg.getData());
                            } catch (Exception e) {
                                e.printStackTrace();
                                origindata = "-1";
                            }

                            // Mapping: a real string becomes RESULT; null becomes ERROR; "-1"
                            // becomes NOT_EXIST. So a missing label or auth id in the request is
                            // reported as ERROR.
                            if (origindata != null && !origindata.equals("-1")) {
                                data = AuthPwdBackupService.this.buildResultBundle(code, origindata, null);
                            } else {
                                if (origindata == null) {
                                    data = AuthPwdBackupService.this.buildResultBundle(code, null,
                                            StringConstants.get(StringConstants.StringKey.ERROR));
                                } else {
                                    if (origindata.equals("-1")) {
                                        data = AuthPwdBackupService.this.buildResultBundle(code, null,
                                                StringConstants.get(StringConstants.StringKey.NOT_EXIST));
                                    }
                                }
                            }
                        } else {
                            data = AuthPwdBackupService.this.buildResultBundle(code, null, StringConstants.get(StringConstants.StringKey.ERROR));
                        }

                        // Exactly one reply is sent per export reaching this branch, because every
                        // path above assigns data.
                        returnMsg = Message.obtain(null, code);
                        returnMsg.setData(data);
                        clientsMessenger.send(returnMsg);
                    }
                } else if (code == AuthStatus.Companion.getMsgPwdRemoveAllBackup()) {
                    Log.d(logTag, "Message comming MSG_PWD_REMOVE_ALL_BACKUP");

                    if (clientsMessenger == null) {
                        Log.d(logTag, "mClientsMessenger is null");
                        return;
                    }
                    // Remove-all ignores the request bundle and clears both the files and the
                    // KeyStore keys.
                    ret = removeAllBackups();
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    clientsMessenger.send(returnMsg);
                } else if (code == AuthStatus.Companion.getMsgPwdRemoveBackupByLabel()) {
                    Log.d(logTag, "Message comming MSG_PWD_REMOVE_BACKUP_BY_LABEL");

                    if (clientsMessenger == null) {
                        Log.d(logTag, "mClientsMessenger is null");
                        return;
                    }
                    ret = removeBackupByLabel(msg.getData());
                    returnMsg = Message.obtain(null, code);
                    returnMsg.setData(buildResultBundle(code, Boolean.valueOf(ret), null));
                    clientsMessenger.send(returnMsg);
                } else if (code == msgOperateDone) {
                    notifyOperateDone();
                }
            } catch (Throwable thrown) {
                // Checked exceptions from file, KeyStore or Messenger calls escape handleMessage
                // unwrapped on the handler thread.
                throw rethrowUnchecked(thrown);
            }
        }

        // 将受检异常不加包装地重新抛出
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // Because of type erasure the cast does nothing at runtime, so the original Throwable
            // is thrown as is; the method never returns normally, and its RuntimeException return
            // type only lets callers write "throw rethrowUnchecked(...)".
            throw (T) thrown;
        }
    }
}
