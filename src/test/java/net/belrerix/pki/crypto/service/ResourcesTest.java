/*
 * Cross-checks the app's source against its compiled resources and manifest under Robolectric. The
 * first test scans every .java and .kt file under src/main/java with a regular expression for
 * resource references, resolves each by reflection on R or a holder class, and checks it by type:
 * strings and arrays must be non-empty, drawables, colors, styles and raw files must load, and
 * layouts must inflate. Each inflated layout is indexed by view id with the simple names of each
 * view's class and superclasses, and the ids a file names and the casts around its findViewById
 * calls are checked against the layouts that same file names. Problems are collected and reported
 * together. The second test checks the launcher, the deep-link routes and the FileProvider paths
 * in the manifest.
 */
package net.belrerix.pki.crypto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Walks every resource that src/main/java names (R.*, AppResources.*, LoginSdkResources.*) and
 * checks that it resolves, that each layout inflates, and that each file's layouts hold the ids
 * that file looks up, as the view class it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Namespace of the android:name attribute that a fragment tag names its class with.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Group 1 is an optional qualifier, so android.R references can be skipped; group 2 is the
     * holder, group 3 the type class, group 4 the resource name.
     */
    private static final Pattern REF = Pattern.compile(
            "([\\w.]*\\.)?\\b(R|AppResources|LoginSdkResources)\\.(\\w+)\\.(\\w+)");
    /**
     * Matches findViewById, with or without a type argument, on an id from R, AppResources or
     * LoginSdkResources; group 1 is the id's name.
     */
    private static final Pattern FIND = Pattern.compile(
            "findViewById(?:<\\w+>)?\\(\\s*(?:[\\w.]*\\.)?(?:R\\.id|AppResources\\.Id|LoginSdkResources\\.Id)\\.(\\w+)\\s*\\)");
    /**
     * Maps the holder names REF can match to their classes for reflection; R is looked up in the
     * app's own package instead.
     */
    private static final Map<String, String> HOLDERS = new HashMap<>();

    static {
        HOLDERS.put("AppResources", "net.belrerix.pki.crypto.android.res.AppResources");
        HOLDERS.put("LoginSdkResources", "net.belrerix.loginsdk.LoginSdkResources");
    }

    /**
     * A context themed with AppTheme, so theme attributes used by colors and layouts resolve.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = context.getResources();
    /**
     * A static <fragment> is created by its activity's FragmentManager; here it must name a support
     * Fragment and stands as a plain view with its id, so the rest of the layout inflates as usual.
     */
    private final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);

    {
        // Returning null for every tag but fragment lets the inflater build all other views as
        // usual.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                if (!name.equals("fragment")) {
                    return null;
                }
                String fragment = attrs.getAttributeValue(ANDROID_NS, "name");
                try {
                    // A missing class or one that is not a support Fragment is reported as a
                    // failure of this layout.
                    assertTrue(fragment, Fragment.class.isAssignableFrom(Class.forName(fragment)));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(fragment, e);
                }
                // The frame is built with the tag's attributes, so it keeps the fragment's
                // android:id for the id checks.
                return new FrameLayout(c, attrs);
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });
    }
    /** Per layout id: each view id it holds, with the class names of its view (all supertypes). */
    private final Map<Integer, Map<Integer, Set<String>>> layouts = new HashMap<>();

    @Test
    public void everyResourceTheCodeNamesResolvesAndEachLayoutHoldsItsViews() throws Exception {
        // Problems are gathered instead of failing at the first, so one run lists every broken
        // reference.
        List<String> problems = new ArrayList<>();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt"))
                    .collect(Collectors.toList());
        }
        int checked = 0;
        for (Path file : sources) {
            String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            Set<Integer> fileLayouts = new HashSet<>();
            Matcher m = REF.matcher(code);
            while (m.find()) {
                // android.R references name platform resources, which this test does not check.
                if ("android.".equals(m.group(1))) {
                    continue;
                }
                // Lower-cases the type class name and removes "res" from it, so AppResources.Id
                // and R.id both come out as id.
                String type = m.group(3).toLowerCase().replace("res", "");
                String ref = m.group(2) + "." + m.group(3) + "." + m.group(4);
                // Other types, such as dimen, attr or styleable, are skipped.
                if (!Arrays.asList("layout", "id", "string", "drawable", "array", "color", "style", "raw")
                        .contains(type)) {
                    continue;
                }
                // 0 means no field of that name exists in that holder's type class.
                int id = resolve(m.group(2), m.group(3), m.group(4));
                if (id == 0) {
                    problems.add(file.getFileName() + ": no " + ref);
                    continue;
                }
                try {
                    // Layouts are also recorded for this file here, so their ids can be checked
                    // after the scan.
                    checkOne(type, id, fileLayouts);
                    checked++;
                } catch (Exception | AssertionError e) {
                    problems.add(file.getFileName() + ": " + ref + ": " + e);
                }
            }
            // Only a file that names at least one layout gets its ids and casts checked.
            if (!fileLayouts.isEmpty()) {
                checkViews(file, code, fileLayouts, problems);
            }
        }
        assertTrue(String.join("\n", problems), problems.isEmpty());
        // A floor on the count, so a broken pattern or a wrong working directory that finds almost
        // nothing cannot pass.
        assertTrue("only " + checked + " references found", checked > 600);

        // AgreementDialog sets its link spans on chars [160,166) and [167,173)
        assertTrue(res.getString(R.string.tips_agreement_detail).length() >= 173);
        // the code formats these with the retry count, or with a name or message
        assertTrue(String.format(res.getString(R.string.interface_pin_left_count), 7).contains("7"));
        for (int id : new int[]{R.string.interface_input_key_password, R.string.pdf_upload_fail,
                R.string.pdf_verify_fail}) {
            assertTrue(String.format(res.getString(id), "CN-1").contains("CN-1"));
        }
    }

    @Test
    public void manifestRoutesLauncherDeepLinksAndSharedFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The launch intent for the app must start the splash activity.
        assertEquals("net.belrerix.pki.keyx.activitys.SplashActivity",
                pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        String[][] links = {
                {"BelrerixCertMgr://scanQRCode", "ExternalQrcodeActivity"},
                {"belrerix://sign?pdfFileName=a.pdf&type=1&clientId=c", "StockActivity"},
                {"netcastock://sign?pdfFileName=a.pdf&type=1&clientId=c", "StockActivity"},
                {"mobilekey://{\"dn\":\"PC\",\"dt\":\"Windows\"}", "MobileKeyActivity"}};
        for (String[] link : links) {
            // The intent is browsable and limited to this package, so each link resolves only to
            // an activity this manifest declares for it.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))
                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
            assertEquals(link[0], "net.belrerix.pki.keyx.activitys." + link[1],
                    pm.resolveActivity(view, 0).activityInfo.name);
        }
        // A plain https link must not resolve to any of the app's activities.
        assertNull(pm.resolveActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.org/")).setPackage(app.getPackageName()), 0));

        // the update APK in Download and files of the app's own dirs are shared; others are not
        String authority = "net.belrerix.pki.crypto.service";
        File apk = new File(new File(Environment.getExternalStorageDirectory(), "Download"), "u.apk");
        // Three allowed places: the update APK in Download, the app's files directory and its
        // cache directory.
        for (File shared : new File[]{apk, new File(app.getFilesDir(), "c.cer"), new File(app.getCacheDir(), "p.pdf")}) {
            Uri uri = FileProvider.getUriForFile(app, authority, shared);
            assertEquals(authority, uri.getAuthority());
            // Each content Uri carries the provider's authority and ends with the shared file's
            // name.
            assertTrue(uri.getPath(), uri.getPath().endsWith("/" + shared.getName()));
        }
        try {
            // /proc/version lies outside every shared path, so getUriForFile must refuse it.
            FileProvider.getUriForFile(app, authority, new File("/proc/version"));
            fail("a file outside the shared paths got a content Uri");
        } catch (IllegalArgumentException expected) {
            // FileProvider refuses paths its xml/file_paths does not list
        }
    }

    /** The id that R (or a holder class) gives the name, 0 when it has none. */
    private static int resolve(String holder, String type, String name) {
        try {
            // Type classes are nested, so the binary name joins holder and type with $; for R, a
            // type of layout gives R$layout in the app's package.
            Class<?> cls = holder.equals("R")
                    ? Class.forName("net.belrerix.pki.crypto.service.R$" + type)
                    : Class.forName(HOLDERS.get(holder) + "$" + type);
            // The field is static, so null is passed as the receiver; a missing class or field
            // ends in the 0 return.
            return cls.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    private void checkOne(String type, int id, Set<Integer> fileLayouts) throws Exception {
        // The resource's own type must match the class it was named through, so a layout id used
        // as a string fails here.
        assertEquals(type.equals("array") ? "array" : type, res.getResourceTypeName(id));
        switch (type) {
            case "string":
                // A string must resolve to non-empty text.
                assertTrue(!TextUtils.isEmpty(res.getString(id)));
                break;
            case "array":
                assertTrue(res.getStringArray(id).length > 0);
                break;
            case "color":
                // The color must resolve against the themed context.
                res.getColor(id, context.getTheme());
                break;
            case "style":
                res.newTheme().applyStyle(id, true);
                break;
            case "raw":
                try (InputStream in = res.openRawResource(id)) {
                    // At least one of the first 16 bytes must be readable, so an empty raw file
                    // fails.
                    assertTrue(in.read(new byte[16]) > 0);
                }
                break;
            case "drawable":
                assertNotNull(context.getDrawable(id));
                // This one drawable must also be an animation list, not just any drawable.
                if (res.getResourceEntryName(id).equals("frame_mobile_key")) {
                    // ToolsAdapter starts it as an animation
                    assertTrue(context.getDrawable(id) instanceof AnimationDrawable);
                }
                break;
            case "layout":
                // The layout is recorded for this file and inflated once through the cache in
                // views.
                fileLayouts.add(id);
                views(id);
                break;
            // Ids are checked per file, once all of its layouts are known.
            default: // ids are checked per file against its layouts
        }
    }

    /** Inflates the layout and indexes its views. */
    private Map<Integer, Set<String>> views(int layout) throws Exception {
        // Results are cached per layout, so a layout named by many files is inflated only once.
        Map<Integer, Set<String>> found = layouts.get(layout);
        if (found != null) {
            return found;
        }
        found = new HashMap<>();
        // A throwaway FrameLayout parent lets the root's layout parameters resolve, and false
        // keeps the view unattached to it.
        index(inflater.inflate(layout, new FrameLayout(context), false), found);
        layouts.put(layout, found);
        return found;
    }

    private void index(View view, Map<Integer, Set<String>> found) {
        if (view.getId() != View.NO_ID) {
            Set<String> names = new HashSet<>();
            // Every superclass name is kept, so a cast to TextView accepts a Button, which extends
            // TextView.
            for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
                names.add(c.getSimpleName());
            }
            found.put(view.getId(), names);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                index(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Every id the file looks up is in one of its layouts, as a view of the class it expects. */
    private void checkViews(Path file, String code, Set<Integer> fileLayouts, List<String> problems)
            throws Exception {
        // Views of all the file's layouts are merged, since a file may look up ids from any of
        // them.
        Map<Integer, Set<String>> held = new HashMap<>();
        for (int layout : fileLayouts) {
            try {
                // A layout that fails to inflate adds nothing here, so its ids show up as missing
                // as well.
                held.putAll(views(layout));
            } catch (Exception | AssertionError reportedAbove) {
                // checkOne has listed this layout's fault
            }
        }
        Matcher m = REF.matcher(code);
        while (m.find()) {
            // Every id reference counts, not just those in findViewById, so an id named anywhere
            // in a file must be in one of its layouts.
            if (!"android.".equals(m.group(1)) && (m.group(3).equals("id") || m.group(3).equals("Id"))) {
                int id = resolve(m.group(2), m.group(3), m.group(4));
                if (id != 0 && !held.containsKey(id)) {
                    problems.add(file.getFileName() + ": its layouts lack id " + m.group(4));
                }
            }
        }
        Matcher f = FIND.matcher(code);
        while (f.find()) {
            String expected = expectedType(code, f);
            // The holder is taken from the matched text, and the type class is id for R and Id for
            // the holder classes.
            int id = resolve(f.group(0).contains("AppResources") ? "AppResources"
                    : f.group(0).contains("LoginSdk") ? "LoginSdkResources" : "R",
                    f.group(0).contains("R.id") ? "id" : "Id", f.group(1));
            Set<String> names = held.get(id);
            // A mismatch is reported only when both the expected class and the id's views are
            // known.
            if (expected != null && names != null && !names.contains(expected)) {
                problems.add(file.getFileName() + ": " + f.group(1) + " is " + names + ", code wants " + expected);
            }
        }
    }

    /** The class the code casts a looked-up view to, or the declared type of what it is assigned to. */
    private static String expectedType(String code, Matcher find) {
        // \G ties the match to the end of the findViewById call, so only an as cast right after it
        // counts.
        Matcher kotlin = Pattern.compile("\\G\\s+as\\s+(\\w+)").matcher(code);
        if (kotlin.find(find.end())) {
            return kotlin.group(1);
        }
        // Only the text from the start of the call's line up to the call is searched for a cast or
        // an assignment.
        int start = code.lastIndexOf('\n', find.start()) + 1;
        String before = code.substring(start, find.start());
        // A cast in parentheses followed by an optional receiver chain ending at the call; for
        // example ((EditText) dialog. gives EditText.
        Matcher cast = Pattern.compile("\\(\\s*([A-Z]\\w*)\\s*\\)\\s*[\\w.()]*$").matcher(before);
        if (cast.find()) {
            return cast.group(1);
        }
        // An assignment ending at the call; TextView title = view. gives TextView, while title =
        // view. leaves group 1 empty and only the name is known.
        Matcher assign = Pattern.compile("(?:([A-Z]\\w*)\\s+)?(?:this\\.)?(\\w+)\\s*=\\s*[\\w.()]*$").matcher(before);
        if (!assign.find()) {
            return null;
        }
        if (assign.group(1) != null) {
            return assign.group(1);
        }
        // The name's declaration is searched for in the whole file, as a type followed by the
        // name, possibly in a comma list; the first match wins and none gives null.
        Matcher decl = Pattern.compile("\\b([A-Z]\\w*)\\s+(?:\\w+\\s*,\\s*)*" + assign.group(2) + "\\s*[;,=]")
                .matcher(code);
        return decl.find() ? decl.group(1) : null;
    }
}
