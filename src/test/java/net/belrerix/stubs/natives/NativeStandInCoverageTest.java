package net.belrerix.stubs.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An instrumented native with no shadow method silently returns 0 or null: every native of a shadowed
 * class must have an @Implementation of the same signature, or be named here as left out.
 */
public class NativeStandInCoverageTest {
    private static final Map<String, List<String>> LEFT_OUT = new HashMap<String, List<String>>();

    static {
        LEFT_OUT.put("Util", Arrays.asList("newBuffer()", "setVerifyPwdUIClass(Class)", "eccKDF(int,int,byte[],byte[],int)",
                "encryptedDataDecryptByPwd(long,byte[],byte[],int,int)", "keyunwrap(int,boolean,byte[],byte[])",
                "keywrap(int,boolean,byte[],byte[])", "pkcs5EncryptedDataEncrypt(long,int,int,int,int,int,byte[],byte[],int,int)",
                "dupBuffer(long)", "skipLengthFromBuffer(long,int)", "getAvailableLengthFromBuffer(long)", "createBuffer(long,int)",
                "writeDataToBuffer(long,byte[],int,int)", "readDataFromBuffer(long,byte[],int,int)", "freeBuffer(long)",
                "pokerTest(byte[],int,int,int,double)", "der2JsonByteArray(byte[],int,int)", "json2Der(byte[])",
                "decodeDERStringEncode(int,byte[])"));
        LEFT_OUT.put("Base64", Arrays.asList("decodeToStream(int,long)"));
        LEFT_OUT.put("Certificate", Arrays.asList("selectCert(byte[],byte[])"));
        LEFT_OUT.put("Cipher", Arrays.asList("newCFB(long,boolean,int,byte[],int,byte[])", "newCFB(long,int,byte[],boolean,int,int,byte[])",
                "newFF1(long,boolean,int,byte[],int,byte[])", "newFF1(long,int,byte[],boolean,int,int,byte[])",
                "newFF3(long,boolean,int,byte[],int,byte[])", "newFF3(long,int,byte[],boolean,int,int,byte[])",
                "newZUC(long,int,byte[],boolean,int,int,int)", "newZUC(long,boolean,byte[],int,int,int)", "cipherToStream(long,long)",
                "newRC2ECB(long,boolean,int,byte[],int)", "newRC2ECB(long,int,byte[],boolean,int,int)",
                "newRC2CBC(long,int,byte[],boolean,int,int,byte[])", "newRC2CBC(long,boolean,int,byte[],int,byte[])",
                "newCCM(long,boolean,int,byte[],int,byte[],byte[],long)", "newCCM(long,int,byte[],boolean,int,int,byte[],byte[],long)",
                "newXTS(long,boolean,int,byte[],byte[])", "newXTS(long,int,byte[],boolean,int,byte[])"));
        LEFT_OUT.put("Device", Arrays.asList("encodeEncryptKeyPair(long,int,long,byte[])", "encodeEncryptKeyPair(long,int,long,long)",
                "encodeGBEncryptKeyPair(long,int,long,byte[])", "encodeGBEncryptKeyPair(long,int,long,long)",
                "newDevice(long,int,byte[],byte[],int,byte[],int)", "newZUCMac(long,byte[],int,int,int,int)"));
        LEFT_OUT.put("SignedData", Arrays.asList("setGetSignCertCallback(long,GetSignCertCallback)",
                "detachedSetHashValue(long,int,byte[])", "setEncCertificate(long,int,int,long)",
                "coSign(long)", "countersign(long,int,int,long,byte[])", "verifyCountersign(long,int,int,long)", "addCRL(long,long)",
                "getRevocationInfoChoices(long)", "getCountersignCert(long,int,int)", "getAllPublicKeyCert(long)",
                "getAllRevokeInfo(long)", "getEncCertificate(long,int)"));
        LEFT_OUT.put("EnvelopedData", Arrays.asList("encryptToStream(long,long)", "setDecryptCert(long)"));
        LEFT_OUT.put("CertReq", Arrays.asList("rsaPssSign(long,long,int,int,int)"));
        // native buffers (the deprecated stream forms) are left out, as Util's are
        LEFT_OUT.put("Smime", Arrays.asList("setBodyFromBuffer(long,long)", "getBodyToBuffer(long)", "decodeMimeFromBuffer(long)",
                "newAttachmentFromBuffer(int,byte[],byte[],byte[],long)", "encodeToBuffer(long)"));
        LEFT_OUT.put("net.belrerix.pki.asn1.EnvelopedData", Arrays.asList("decodeEnvelopedDataFromBuffer(long)",
                "encodeToBuffer(long,boolean)", "getEncryptedContentToBuffer(long)"));
        LEFT_OUT.put("Mac", Arrays.asList("newZUCMac(byte[],int,int,int,int)"));
        LEFT_OUT.put("Configure", Arrays.asList("getConfigureByteArray()", "setConfigure(byte[])", "getFilterCertConditionByteArray()",
                "setFilterCertCondition(byte[])", "getSelectCertPolicyByteArray()", "setSelectCertPolicy(byte[])",
                "setPublicKeyEncryptAlgorithm(byte[],int)"));
    }

    private static String sig(Method m) {
        StringBuilder b = new StringBuilder(m.getName()).append('(');
        Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            b.append(i > 0 ? "," : "").append(p[i].getSimpleName());
        }
        return b.append(')').toString();
    }

    @Test
    public void everyNativeOfTheShadowedClassesIsImplementedOrNamedAsLeftOut() throws Exception {
        Properties p = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/robolectric.properties")) {
            p.load(in);
        }
        List<String> problems = new ArrayList<String>();
        int shadows = 0;
        for (String name : p.getProperty("shadows").split(",")) {
            if (!name.trim().startsWith(getClass().getPackage().getName() + ".")) {
                continue; // the other stand-ins' shadows (USB, Bluetooth) share the line
            }
            Class<?> shadow = Class.forName(name.trim());
            Class<?> real = shadow.getAnnotation(Implements.class).value();
            Map<String, Method> natives = new HashMap<String, Method>();
            for (Method m : real.getDeclaredMethods()) {
                if (Modifier.isNative(m.getModifiers())) {
                    natives.put(sig(m), m);
                }
            }
            Set<String> implemented = new HashSet<String>();
            for (Method m : shadow.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Implementation.class)) {
                    Method n = natives.get(sig(m));
                    if (n == null || n.getReturnType() != m.getReturnType()
                            || Modifier.isStatic(n.getModifiers()) != Modifier.isStatic(m.getModifiers())) {
                        problems.add(shadow.getSimpleName() + " has no native like " + m);
                    }
                    implemented.add(sig(m));
                }
            }
            String key = LEFT_OUT.containsKey(real.getName()) ? real.getName() : real.getSimpleName();
            List<String> leftOut = LEFT_OUT.containsKey(key) ? LEFT_OUT.get(key) : new ArrayList<String>();
            for (String n : natives.keySet()) {
                if (implemented.contains(n) == leftOut.contains(n)) {
                    problems.add(real.getSimpleName() + "." + n + (implemented.contains(n) ? " is implemented and left out"
                            : " has no stand-in"));
                }
            }
            shadows++;
        }
        assertEquals(35, shadows);
        assertTrue(problems.toString(), problems.isEmpty());
    }
}
