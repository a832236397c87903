/*
 * Prepares an Android app's resources and library classes so a plain Maven build and its
 * Robolectric tests can compile and run. main reads --key value options and splits the resolved
 * AARs into main and test-only sets. It unpacks each AAR into target/aar, copies its jars into the
 * class output and patches library values XML for aapt v1. It then merges assets, runs aapt once
 * and writes the Robolectric properties from the same paths. The order matters: library res dirs
 * must be patched before aapt reads them, and the properties are written only after aapt succeeds.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by exec-maven-plugin in generate-sources, with plain JDK 17 (single-file source launch).
 * What the Android Gradle plugin would otherwise do, minimally:
 *  1. unpack every AAR that Maven resolved (lists written by dependency:build-classpath);
 *     classes.jar and libs/*.jar of main AARs go into target/classes, of test-only AARs into target/test-classes;
 *  2. run aapt (v1) once: R.java for the app and every library package, and a resources .ap_;
 *  3. write com/android/tools/test_config.properties for Robolectric's binary resource mode.
 */
public class AndroidPrep {

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Arguments come in --key value pairs with the leading -- dropped, so --aapt /opt/aapt
        // stores aapt=/opt/aapt; a trailing key with no value is ignored because the loop needs i
        // + 1 < a.length, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i].replaceFirst("^--", ""), a[i + 1]);
        Path base = Paths.get(o.getOrDefault("basedir", "."));
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path gen = target.resolve("generated-sources/r");
        Path genTestRes = target.resolve("generated-test-resources/robolectric");
        Path androidOut = target.resolve("android");
        Path appManifest = base.resolve(o.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
        Path appRes = base.resolve(o.getOrDefault("res", "src/main/res"));
        Path appAssets = base.resolve(o.getOrDefault("assets", "src/main/assets"));
        String aapt = o.getOrDefault("aapt", "aapt");
        String framework = o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");

        // Checked before anything is deleted or unpacked, so a missing framework apk stops the
        // build while the earlier target tree is still untouched.
        if (!Files.isRegularFile(Paths.get(framework)))
            throw new IllegalStateException(framework + " is missing: apt-get install aapt android-framework-res (build/test.sh does it)");

        List<Path> mainAars = readList(target.resolve(o.getOrDefault("main-aars", "aars-main.txt")));
        // The test list holds all AARs, the main ones included; the test-only set is that list
        // minus the main list, compared as the absolute normalized paths that readList returns.
        List<Path> allAars = readList(target.resolve(o.getOrDefault("test-aars", "aars-test.txt")));
        Set<Path> mainSet = new HashSet<>(mainAars);
        List<Path> testOnly = new ArrayList<>();
        for (Path p : allAars) if (!mainSet.contains(p)) testOnly.add(p);

        // Only the unpack and R.java dirs are cleared; classes and test-classes keep their earlier
        // content, and jar entries overwrite files of the same name.
        deleteTree(aarDir);
        deleteTree(gen);
        Files.createDirectories(aarDir);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(gen);
        Files.createDirectories(androidOut);

        List<Path> libRes = new ArrayList<>();
        List<Path> libAssets = new ArrayList<>();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (Path aar : mainAars) {
            // A running three-digit prefix keeps the unpack dirs in resolution order and apart
            // when two AARs share a file name: the first main AAR foo-1.0.aar goes to 000-foo-1.0,
            // and the counter carries on through the test-only loop.
            Path dir = aarDir.resolve(String.format("%03d-", n++) + aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            unzip(aar, dir);
            extractJars(dir, classes);
            Path res = dir.resolve("res");
            // Only non-empty res dirs are patched and passed to aapt, and they keep the order of
            // the main list, which decides precedence among libraries.
            if (Files.isDirectory(res) && hasFiles(res)) { fixValuesForAapt1(res); libRes.add(res); }
            Path as = dir.resolve("assets");
            if (Files.isDirectory(as) && hasFiles(as)) libAssets.add(as);
            Path mf = dir.resolve("AndroidManifest.xml");
            if (Files.exists(mf)) {
                String pkg = parse(mf).getDocumentElement().getAttribute("package");
                // an R class only for libraries that have resources (own res/ or a non-empty R.txt)
                Path rtxt = dir.resolve("R.txt");
                // libRes.contains(res) is true only when this AAR's res was added just above.
                boolean hasR = libRes.contains(res) || (Files.exists(rtxt) && Files.size(rtxt) > 0);
                if (!pkg.isEmpty() && hasR) packages.add(pkg);
            }
        }
        for (Path aar : testOnly) {
            Path dir = aarDir.resolve(String.format("%03d-", n++) + aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            unzip(aar, dir);
            extractJars(dir, testClasses);
        }

        // the app's own manifest: nothing needs the library manifests merged in
        String appPkg = parse(appManifest).getDocumentElement().getAttribute("package");
        // aapt already writes R.java for the manifest's own package, so that package is taken out
        // of --extra-packages; a library that shares the app's package gets no second R.
        packages.remove(appPkg);
        // The app manifest is used unmerged, and this one path goes both to aapt -M and into the
        // properties file.
        Path merged = appManifest;

        // merged assets dir (app first wins)
        Path mergedAssets = androidOut.resolve("assets");
        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        // copyTree never overwrites, so the app's assets are copied first and a library file with
        // the same relative path is skipped; among libraries, the one earlier in the list wins.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, mergedAssets);
        for (Path as : libAssets) copyTree(as, mergedAssets);

        // aapt
        Path apk = androidOut.resolve("resources.ap_");
        // -f forces overwrite, -m creates package directories under -J, --auto-add-overlay lets
        // the later -S dirs add new resources instead of only overriding existing ones, and
        // --no-crunch skips PNG processing.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", merged.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
        // In aapt v1 the leftmost -S match takes precedence, so app resources, added first, win
        // over every library's.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (hasFiles(mergedAssets)) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
        // Library packages are joined with colons, for example a.b:c.d, and aapt writes an R.java
        // for each of them.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // The exact command is saved so it can be rerun by hand; it is joined with plain spaces,
        // without quoting.
        Files.writeString(androidOut.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        System.out.println("[android-prep] " + mainAars.size() + " main AARs, " + testOnly.size() + " test-only AARs, "
                + libRes.size() + " res dirs, " + packages.size() + " library packages; running aapt");
        Process p;
        try {
            // stderr is merged into stdout so that one readAllBytes drains everything, and it is
            // read before waitFor so aapt cannot stall on a full pipe.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + aapt + ": apt-get install aapt android-framework-res (build/test.sh does it)", e);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        Files.writeString(androidOut.resolve("aapt-output.txt"), out);
        // On failure the output goes to stderr as well as the file, and the exception stops the
        // run before the properties file is rewritten.
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed with exit code " + rc + " (full output in " + androidOut.resolve("aapt-output.txt") + ")");
        }

        // Robolectric config
        Path cfg = genTestRes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        // Absolute paths keep the properties valid whatever working directory the tests start in.
        props.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_merged_assets", mergedAssets.toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPkg);
        try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by build/AndroidPrep.java"); }
        System.out.println("[android-prep] wrote " + apk + ", R.java for " + appPkg + " + " + packages.size() + " packages, " + cfg);
    }

    /** AARs are built with aapt2, whose values syntax aapt (v1) partly rejects: rewrite those bits in place. */
    static void fixValuesForAapt1(Path res) throws Exception {
        // Collects every .xml file directly inside the values* qualifier dirs, such as values,
        // values-v21 or values-night; deeper files are not examined.
        List<Path> files = new ArrayList<>();
        try (var s = Files.list(res)) {
            for (Path d : (Iterable<Path>) s::iterator) {
                if (!Files.isDirectory(d) || !d.getFileName().toString().startsWith("values")) continue;
                try (var s2 = Files.list(d)) { s2.filter(f -> f.toString().endsWith(".xml")).forEach(files::add); }
            }
        }
        for (Path f : files) {
            Document d = parse(f);
            boolean changed = false;
            Element root = d.getDocumentElement();
            // children returns a snapshot list, so replacing or removing root's children during
            // the loop does not skip siblings.
            for (Element e : children(root)) {
                String tag = e.getTagName();
                if (tag.equals("id")) { // <id name="x"/>  ->  <item type="id" name="x"/>
                    Element item = d.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    // Only the name attribute is carried over; any other attributes and child
                    // nodes of the id element are dropped.
                    root.replaceChild(item, e);
                    changed = true;
                } else if (tag.equals("declare-styleable")) {
                    Set<String> seen = new HashSet<>();
                    for (Element a : children(e)) {
                        String name = a.getAttribute("name");
                        // aapt2 tolerates the same attr twice in one styleable
                        if (!seen.add(name)) { e.removeChild(a); changed = true; continue; }
                        // aapt2 tolerates a format on a framework attr (android:alpha); aapt says "already defined"
                        if (name.startsWith("android:") && (a.hasAttribute("format") || !children(a).isEmpty())) {
                            a.removeAttribute("format");
                            for (Element c : children(a)) a.removeChild(c);
                            while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                            changed = true;
                        }
                    }
                } else if (tag.equals("overlayable") || tag.equals("macro") || tag.equals("public")
                        || tag.equals("public-group") || tag.equals("staging-public-group")) {
                    // These tags are removed whole, together with their children.
                    root.removeChild(e);
                    changed = true;
                }
            }
            // Files are rewritten only when something changed, so untouched files keep their
            // original formatting.
            if (changed) write(d, f);
        }
        // aapt2 resolves @id/x before the @+id/x that creates it (later in the same layout); aapt does not:
        // declare every @+id of the library up front in a values file
        TreeSet<String> ids = new TreeSet<>();
        // The name ends at the first character outside letters, digits, underscore and dot, so
        // @+id/title_bar followed by a quote yields title_bar; this is also why the names can go
        // into the attribute unescaped.
        java.util.regex.Pattern idp = java.util.regex.Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        try (var s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                if (!Files.isRegularFile(f) || !f.toString().endsWith(".xml")) continue;
                // Files in values* dirs are not scanned, and that includes an aapt1-ids.xml left
                // by an earlier run.
                if (f.getParent().getFileName().toString().startsWith("values")) continue;
                var m = idp.matcher(Files.readString(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
        // The TreeSet has already removed duplicates and sorted the names, so the generated file
        // is the same across runs; values/ is created if the library has no default values dir.
        if (!ids.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            sb.append("</resources>\n");
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/aapt1-ids.xml"), sb.toString());
        }
    }

    /**
     * Entries are split on the platform path separator, which is ':' on Unix; a missing or blank
     * file gives an empty list, not an error.
     */
    static List<Path> readList(Path f) throws IOException {
        List<Path> r = new ArrayList<>();
        if (!Files.exists(f)) return r;
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return r;
        for (String e : s.split(File.pathSeparator)) if (!e.isBlank()) r.add(Paths.get(e.trim()).toAbsolutePath().normalize());
        return r;
    }

    /**
     * True only when a regular file exists at some depth; a tree of empty subdirectories counts as
     * empty, and a non-directory gives false.
     */
    static boolean hasFiles(Path d) throws IOException {
        if (!Files.isDirectory(d)) return false;
        try (var s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names are resolved and normalized against dest, and a name such as ../x
                // that would land outside dest is skipped, not written.
                Path t = dest.resolve(e.getName()).normalize();
                if (!t.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                // Files.copy reads from the zip stream only up to the end of the current entry,
                // and REPLACE_EXISTING lets a later entry overwrite an earlier one.
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractJars(Path aarDir, Path classesDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar is copied first and the libs jars follow in sorted name order, so on a clash
        // a class from a libs jar replaces the one from classes.jar.
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (var s = Files.list(libs)) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String name = e.getName();
                    // Skipped are directories, module descriptors, multi-release overlays, the jar
                    // manifest and signature files, so metadata from many jars does not pile up in
                    // one shared classes dir.
                    if (e.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/versions/")
                            || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                    Path t = classesDir.resolve(name).normalize();
                    if (!t.startsWith(classesDir)) continue;
                    Files.createDirectories(t.getParent());
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f0 = DocumentBuilderFactory.newInstance();
        f0.setNamespaceAware(true);
        return f0.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        // The default JDK transformer is used with indenting, so rewritten files keep their
        // content but not their original whitespace.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        try (OutputStream os = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }

    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        // Only Element nodes are collected, leaving out text, comments and processing
        // instructions; the result is a separate list, so callers may remove nodes while iterating
        // over it.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) r.add((Element) c);
        return r;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // The relative path is turned into a string before resolving, so paths from one
                // tree can be resolved against another; the root itself maps to the destination.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (!Files.exists(t)) Files.copy(p, t);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (var s = Files.walk(d)) {
            List<Path> all = new ArrayList<>();
            s.forEach(all::add);
            // Reversing the walk's pre-order list deletes children before their parents, because
            // Files.delete fails on a non-empty directory.
            Collections.reverse(all);
            for (Path p : all) Files.delete(p);
        }
    }
}
