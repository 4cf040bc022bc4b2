// Build step run by exec-maven-plugin in generate-sources (see pom.xml and README):
// - unpacks the AARs that maven-dependency-plugin listed, copies their classes into target/classes
//   (test-only AARs into target/test-classes), and mends the three resource forms that Debian's aapt1 rejects;
// - runs aapt on src/main/res with the AARs' resources, writes R.java with non-final inner classes and an R for
//   each library package that extends it, the resources APK and the test_config.properties that Robolectric reads;
// - lays target/kept/src/main/java: the Kotlin sources but those on build/not-yet-compiling.txt (all with whole=true).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The three steps in main share target and must run in order: aapt reads the AAR res folders only
 * after they are unpacked and mended, and the R classes are rewritten only after aapt has produced
 * them.
 */
public class Aars {
    /**
     * Matches a self-closing <id name="x"/>; group 1 is the id name, which mendResources turns
     * into an item of type id.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ID_REF = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * One whole declare-styleable element; (?s) lets the lazy .*? span lines and stop at the first
     * closing tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    /**
     * An attr whose name has the android: prefix, with format allowed only before name; group 2
     * covers either the self-closing end or the body up to </attr>, so the whole element is
     * replaced.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"(android:[^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        // Arguments are the project folder, the build output folder and a flag that parseBoolean
        // reads as true only for "true" in any letter case.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        boolean whole = Boolean.parseBoolean(args[2]);
        List<String> main = list(target.resolve("aars.txt"));
        // aars-test.txt is the full list to unpack; an entry absent from aars.txt counts as
        // test-only.
        List<String> all = list(target.resolve("aars-test.txt"));
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> forwardIds = new TreeSet<>();
        for (String aar : all) {
            Path file = Paths.get(aar);
            Path dir = target.resolve("aar").resolve(file.getFileName().toString().replaceAll("\\.aar$", ""));
            // The .done marker is created only after unpacking and mending finish, so an
            // interrupted run redoes that AAR while later runs skip it; the jar copy below still
            // runs every time.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Files.newInputStream(file), dir, null);
                mendResources(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // META-INF entries stay out of the class folders except .kotlin_module files, which
            // the Kotlin compiler reads to find top-level declarations.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classes, "META-INF/");
            // Test-only AARs stop here, so their resources and package take no part in aapt or in
            // the library R classes.
            if (!main.contains(aar)) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res);
                // The TreeSet drops duplicate ids across AARs and keeps ids.xml in a stable order.
                collect(res, ID_REF, forwardIds);
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path ids = target.resolve("android/ids/values");
        // The values folder sits under target/android/ids so that its parent can be passed to aapt
        // as one more resource root, declaring every gathered id.
        Files.createDirectories(ids);
        StringBuilder xml = new StringBuilder("<resources>\n");
        for (String id : forwardIds) xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(ids.resolve("ids.xml"), xml.append("</resources>\n"));

        Path gen = target.resolve("generated-sources/r");
        // Clearing the output first removes R files of packages no longer listed.
        deleteTree(gen);
        Files.createDirectories(gen);
        // aapt1 gives -S folders left-to-right priority, so the app's src/main/res comes first and
        // wins over AAR resources of the same name; --auto-add-overlay lets later folders add
        // resources the earlier ones lack, and -m writes R.java under package folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("android/resources.ap_").toString(), "-J", gen.toString(), "-m",
                "--output-text-symbols", target.resolve("android").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.add("-S"); cmd.add(ids.getParent().toString());
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the step before any R file is rewritten.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        String app = "ir.zallemex.supermarket";
        Path r = gen.resolve(app.replace('.', '/')).resolve("R.java");
        // Only class declarations lose final while fields stay static final; the inner classes
        // must be open for each library R below to extend them.
        String rText = Files.readString(r).replace("public static final class", "public static class");
        Files.writeString(r, rText);
        Matcher inner = Pattern.compile("public static class (\\w+)").matcher(rText);
        List<String> kinds = new ArrayList<>();
        while (inner.find()) kinds.add(inner.group(1));
        for (String pkg : packages) {
            // The app's own package keeps the R that aapt wrote; rewriting it here would make it
            // extend itself.
            if (pkg.equals(app)) continue;
            StringBuilder lib = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            // For a library package a.b and kind id this writes class id extends <app>.R.id {}, so
            // library code reading a.b.R.id.x gets the app's merged value through inheritance.
            for (String k : kinds) lib.append("  public static class ").append(k).append(" extends ").append(app).append(".R.").append(k).append(" {}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, lib.append("}\n"));
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest given is the app's own, unmerged, and the resource APK is the one aapt just
        // wrote.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("android/resources.ap_") + "\n"
                + "android_custom_package=" + app + "\n");

        // With whole set the skip list is empty and every .kt file is linked; otherwise an entry
        // must equal the path as relativize prints it, for example app/media/Constants.kt.
        Set<String> left = whole ? Set.of() : new HashSet<>(list(base.resolve("build/not-yet-compiling.txt")));
        Path src = base.resolve("src/main/java");
        Path kept = target.resolve("kept/src/main/java");
        // Old links go first because createSymbolicLink fails when the link already exists.
        deleteTree(target.resolve("kept"));
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".kt")).collect(Collectors.toList())) {
                String rel = src.relativize(p).toString();
                if (left.contains(rel)) continue;
                Path link = kept.resolve(rel);
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, p);
            }
        }
    }

    /**
     * Splits on line breaks and on the platform path separator, so a one-line classpath-style list
     * also works; entries are trimmed, blank and # lines dropped, and a missing file gives an
     * empty list.
     */
    static List<String> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        return Arrays.stream(Files.readString(file).split("[\\r\\n" + File.pathSeparator + "]+"))
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
    }

    /**
     * With skipPrefix null every entry is copied; the stream passed in is closed when the loop
     * ends.
     */
    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (skipPrefix != null && name.startsWith(skipPrefix) && !name.endsWith(".kotlin_module")) continue;
                Path out = dir.resolve(name).normalize();
                // Entries whose normalized path leaves dir, through .. segments for example, are
                // skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are created per file because archives need not list their folder
                // entries; existing files are replaced, so reruns are allowed.
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt1 rejects <id name="x"/>, and android: attributes given a format (or twice) inside a declare-styleable.
    static void mendResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files directly in a folder whose name starts with values, such as
            // values-v21, are mended.
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList())) {
                String text = Files.readString(p, StandardCharsets.UTF_8);
                String mended = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                Matcher block = STYLEABLE.matcher(mended);
                StringBuilder out = new StringBuilder();
                while (block.find()) {
                    // seen is per block, so an attribute used in two different styleables is kept
                    // in both.
                    Set<String> seen = new HashSet<>();
                    Matcher attr = ANDROID_ATTR.matcher(block.group());
                    StringBuilder b = new StringBuilder();
                    while (attr.find())
                        attr.appendReplacement(b, Matcher.quoteReplacement(seen.add(attr.group(1)) ? "<attr name=\"" + attr.group(1) + "\"/>" : ""));
                    attr.appendTail(b);
                    block.appendReplacement(out, Matcher.quoteReplacement(b.toString()));
                }
                block.appendTail(out);
                // Only changed files are written back.
                if (!out.toString().equals(text)) Files.writeString(p, out.toString(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Scans every XML file under res, in all folders, and adds group 1 of each match to into.
     */
    static void collect(Path res, Pattern pattern, Set<String> into) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = pattern.matcher(Files.readString(p, StandardCharsets.UTF_8));
                while (m.find()) into.add(m.group(1));
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts each entry before the folder holding it, so folders are
            // empty when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
