// Build helper (JDK 17 single-file program, run by exec-maven-plugin in generate-sources).
// Maven resolves AARs but puts none on a class path, and there is no Android SDK here, so this:
//  1. merges each AAR's classes.jar and libs/*.jar into target/classes (and a copy into target/aar-classes
//     for kapt); test-only AARs go into target/test-classes;
//  2. copies each AAR's res/ to target/aar-res/<aar>/ with the two rewrites aapt v1 needs;
//  3. runs Debian's aapt once: R classes for the app and every AAR package into target/generated-sources/r,
//     and the binary resources (with src/main/assets if present) into target/resources.ap_ for Robolectric.
// Input: target/aar-main.txt and target/aar-test.txt, written by dependency:build-classpath (includeTypes aar).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarHelper {
    /**
     * Given to aapt through -I as the base package that android: resources and attributes resolve
     * against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the first package attribute value in a manifest, and is used both for each AAR's
     * manifest and for the app's own.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing <id name="..."/> element; rewrite turns each one into the <item
     * name="..." type="id"/> form.
     */
    static final Pattern SHORT_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches a bare declaration of android:lStar. rewrite replaces it with a local attribute
     * named android_lStar that carries an explicit format list.
     */
    static final Pattern LSTAR = Pattern.compile("<attr\\s+name=\"android:lStar\"\\s*/>");

    public static void main(String[] args) throws Exception {
        // The optional first argument is the project directory, made absolute so every path built
        // below, including those handed to aapt, is absolute.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        List<String> main = readList(target.resolve("aar-main.txt"));
        List<String> test = readList(target.resolve("aar-test.txt"));
        // An AAR on both lists counts as a main dependency only, so it is unpacked into
        // target/classes and not again into test-classes.
        test.removeAll(main);

        Path classes = target.resolve("classes"), aarClasses = target.resolve("aar-classes");
        Path testClasses = target.resolve("test-classes"), aarRes = target.resolve("aar-res");
        // Only these two helper-owned trees are wiped. target/classes and test-classes keep their
        // contents, and unjar overwrites same-named files.
        deleteTree(aarClasses);
        deleteTree(aarRes);

        List<Path> resDirs = new ArrayList<>();
        // A TreeSet drops duplicate packages and sorts them, so the same AARs always give the same
        // --extra-packages value.
        Set<String> packages = new TreeSet<>();
        for (String aar : main) {
            // The file name without .aar names the folder under aar-res, for example core.aar
            // gives core.
            String name = Paths.get(aar).getFileName().toString().replaceFirst("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // classes.jar and every jar under libs/ are treated alike: each is read fully
                    // into memory and unpacked into both class folders.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        byte[] jar = zip.getInputStream(e).readAllBytes();
                        unjar(jar, classes);
                        unjar(jar, aarClasses);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path out = aarRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML under values folders (res/values, res/values-xx and so on) is
                        // rewritten; other resources are copied byte for byte.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = rewrite(data);
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // Only AARs that carried a res/ folder become -S inputs; an AAR with classes only adds
            // nothing here.
            if (Files.isDirectory(aarRes.resolve(name).resolve("res"))) resDirs.add(aarRes.resolve(name).resolve("res"));
        }
        // Test-only AARs contribute classes only; their resources and manifests are ignored, so no
        // R class is made for them.
        for (String aar : test) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e).readAllBytes(), testClasses);
                    }
                }
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        // The app's package is left out of the extra packages, since its R class comes from the
        // manifest given with -M.
        if (m.find()) packages.remove(m.group(1));
        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rOut.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Path res = base.resolve("src/main/res");
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        for (Path dir : resDirs) cmd.addAll(List.of("-S", dir.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));

        // stderr is merged into stdout and read to the end before waitFor, so aapt cannot stall on
        // a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        System.out.print(out);
        System.out.println("AarHelper: " + main.size() + " AARs merged (" + test.size() + " test-only), "
                + resDirs.size() + " resource folders, aapt exit " + rc);
        // Exits with aapt's own status, so a nonzero aapt result becomes this build step's result.
        System.exit(rc);
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        // A missing file yields an empty list; otherwise entries are split on the platform path
        // separator, and blank pieces are skipped.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) list.add(s.trim());
        return list;
    }

    static byte[] rewrite(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        String t = SHORT_ID.matcher(s).replaceAll("<item name=\"$1\" type=\"id\"/>");
        t = LSTAR.matcher(t).replaceAll("<attr name=\"android_lStar\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>");
        // When neither pattern matched, the original array is returned, so unchanged files keep
        // their exact bytes.
        return t.equals(s) ? data : t.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The jar's own manifest is skipped, since every merged jar carries one at that same path.
     */
    static void unjar(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(n).normalize();
                // An entry whose normalized path leaves dir, such as ../x.class, is skipped rather
                // than written outside it.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
