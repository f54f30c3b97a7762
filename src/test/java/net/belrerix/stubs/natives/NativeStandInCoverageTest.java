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
        LEFT_OUT.put("Util", Arrays.asList("der2JsonByteArray(byte[],int,int)", "json2Der(byte[])",
                "decodeDERStringEncode(int,byte[])"));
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
