// Build step run by Maven (exec-maven-plugin, phase generate-sources), before Kotlin and javac:
//  1. unpacks the classes of every AAR dependency (classes.jar, libs/*.jar) into target/classes;
//  2. copies each AAR's res/ into target/aar-res, rewritten where Debian's aapt (v1, framework API 29)
//     rejects what aapt2 accepts;
//  3. lays the compiled sources out in target/included-sources: src/main/java less the files named in
//     build/excluded-sources.txt, plus stubs/;
//  4. links src/main/res and the library res with aapt into target/resources.ap_, writing one R.java
//     per package into target/included-sources, and points Robolectric at the result.
// Usage: java build/Prepare.java <project dir> <target dir>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "world.letsgo.booster.android";
    /** package -> the symbols its AARs' R.txt name (type and name; the values come from the linked table) */
    static final Map<String, String> LIBRARY_SYMBOLS = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        List<Path> aars = new ArrayList<>();
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) aars.add(Paths.get(p.trim()));
        }
        Path extra = target.resolve("extra-aars");
        if (Files.isDirectory(extra)) {
            try (Stream<Path> s = Files.list(extra)) { s.filter(f -> f.toString().endsWith(".aar")).sorted().forEach(aars::add); }
        }
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path stamp = target.resolve("aars.stamp");
        String key = aars.toString();
        Map<String, Path> libraryRes = new LinkedHashMap<>();
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(key);
        if (!fresh) deleteTree(aarRes);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = aarRes.resolve(name);
            String pkg = unpackAar(aar, classes, resOut, !fresh);
            if (pkg != null && Files.isDirectory(resOut.resolve("res"))) libraryRes.put(resOut.toString(), resOut.resolve("res"));
            if (pkg != null) libraryRes.put("pkg:" + pkg, null);
        }
        Files.writeString(stamp, key);

        Path sources = target.resolve("included-sources");
        deleteTree(sources);
        Set<String> excluded = readExcluded(project.resolve("build/excluded-sources.txt"));
        copySources(project.resolve("src/main/java"), sources, excluded);
        copySources(project.resolve("stubs"), sources, Set.of());

        Set<String> packages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        for (Map.Entry<String, Path> e : libraryRes.entrySet()) {
            if (e.getKey().startsWith("pkg:")) packages.add(e.getKey().substring(4));
            else resDirs.add(e.getValue());
        }
        packages.remove(APP_PACKAGE);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "--output-text-symbols", target.toString(), "-J", target.resolve("aapt-r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Files.createDirectories(target.resolve("aapt-r"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeRClasses(target.resolve("R.txt"), sources, packages);

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Writes the app's R with every linked symbol, and one R per library package with the symbols it names. */
    static void writeRClasses(Path symbolsFile, Path sources, Set<String> packages) throws IOException {
        Map<String, Map<String, String>> linked = new TreeMap<>();
        for (String line : Files.readAllLines(symbolsFile)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String decl = f[0].equals("int[]")
                    ? "public static final int[] " + f[2] + " = " + f[3] + ";"
                    : "public static final int " + f[2] + " = " + f[3] + ";";
            linked.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], decl);
        }
        // android:lStar (API 31) is stripped before linking against framework-res (API 29), but the
        // libraries' code still reads R.styleable.X_android_lStar: it takes the index of X_lStar.
        Map<String, String> styleables = linked.getOrDefault("styleable", new LinkedHashMap<>());
        for (String name : new ArrayList<>(styleables.keySet())) {
            if (!name.endsWith("_lStar") || name.endsWith("_android_lStar")) continue;
            String android = name.substring(0, name.length() - "_lStar".length()) + "_android_lStar";
            styleables.putIfAbsent(android, styleables.get(name).replace(" " + name + " =", " " + android + " ="));
        }
        writeR(sources, APP_PACKAGE, linked, null);
        for (String pkg : packages) {
            Set<String> wanted = new HashSet<>();
            for (String line : LIBRARY_SYMBOLS.getOrDefault(pkg, "").split("\n")) {
                String[] f = line.split(" ", 4);
                if (f.length >= 3) wanted.add(f[1] + "/" + f[2]);
            }
            writeR(sources, pkg, linked, wanted);
        }
    }

    static void writeR(Path sources, String pkg, Map<String, Map<String, String>> linked, Set<String> wanted) throws IOException {
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : linked.entrySet()) {
            sb.append("    public static final class ").append(type.getKey()).append(" {\n");
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                if (wanted == null || wanted.contains(type.getKey() + "/" + e.getKey())) sb.append("        ").append(e.getValue()).append("\n");
            }
            sb.append("    }\n");
        }
        Path out = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }

    static Set<String> readExcluded(Path list) throws IOException {
        Set<String> out = new HashSet<>();
        if (!Files.exists(list)) return out;
        for (String line : Files.readAllLines(list)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.add(line.split("\\s+", 2)[0]);
        }
        return out;
    }

    static boolean isExcluded(String rel, Set<String> excluded) {
        if (excluded.contains(rel)) return true;
        for (String e : excluded) if (e.endsWith("/") && rel.startsWith(e)) return true;
        return false;
    }

    static void copySources(Path root, Path out, Set<String> excluded) throws IOException {
        if (!Files.isDirectory(root)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
            if (!(rel.endsWith(".kt") || rel.endsWith(".java")) || isExcluded(rel, excluded)) continue;
            Path dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Unpacks the classes and res of one AAR; returns its package name. */
    static String unpackAar(Path aar, Path classes, Path resOut, boolean write) throws IOException {
        String pkg = null;
        String symbols = "";
        Map<String, String> macros = new HashMap<>();
        Map<String, byte[]> res = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    symbols = read(zip, e);
                } else if (write && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                    unzipJar(zip.getInputStream(e), classes);
                } else if (write && n.startsWith("res/")) {
                    byte[] b = zip.getInputStream(e).readAllBytes();
                    if (keepResource(n)) res.put(n, b);
                }
            }
        }
        if (pkg != null) LIBRARY_SYMBOLS.merge(pkg, symbols, String::concat);
        if (!write || res.isEmpty()) return pkg;
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            if (!e.getKey().endsWith(".xml") || !e.getKey().startsWith("res/values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(new String(e.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).strip());
        }
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            Path dest = resOut.resolve(e.getKey());
            Files.createDirectories(dest.getParent());
            byte[] b = e.getValue();
            if (e.getKey().endsWith(".xml")) b = fixXml(e.getKey(), new String(b, StandardCharsets.UTF_8), macros).getBytes(StandardCharsets.UTF_8);
            Files.write(dest, b);
        }
        return pkg;
    }

    /** Resource folders for API 30 and up refer to what framework-res (API 29) lacks. */
    static boolean keepResource(String name) {
        String dir = name.split("/")[1];
        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
        return !(m.find() && Integer.parseInt(m.group(1)) >= 30);
    }

    /** Rewrites what aapt v1 rejects and aapt2 accepts. */
    static String fixXml(String name, String xml, Map<String, String> macros) {
        boolean values = name.startsWith("res/values");
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        for (Map.Entry<String, String> m : macros.entrySet()) {
            xml = xml.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                     .replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"");
        }
        xml = xml.replaceAll("<item name=\"android:lStar\"[^>]*>[^<]*</item>", "")
                 .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                 .replaceAll("android:lStar=\"[^\"]*\"", "");
        if (values) {
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            xml = fixStyleables(xml);
        } else {
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static String fixStyleables(String xml) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>(.*?)</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String body = m.group(1);
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)<attr\\b([^>]*?)(/>|>.*?</attr>)").matcher(body);
            StringBuilder nb = new StringBuilder();
            while (a.find()) {
                Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(a.group(1));
                String attr = n.find() ? n.group(1) : "";
                String tag = attr.startsWith("android:") ? a.group().replaceFirst("\\s+format=\"[^\"]*\"", "") : a.group();
                a.appendReplacement(nb, Matcher.quoteReplacement(seen.add(attr) ? tag : ""));
            }
            a.appendTail(nb);
            String whole = m.group().replace(m.group(1), nb.toString());
            m.appendReplacement(sb, Matcher.quoteReplacement(whole));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        return new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path dest = out.resolve(n).normalize();
            if (!dest.startsWith(out)) continue;
            Files.createDirectories(dest.getParent());
            Files.copy(z, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
