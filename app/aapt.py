"""Links the app's resources with Debian's aapt against framework-res.apk: writes R for the app and
for every library package, BuildConfig, the resource package target/resources.ap_ and the
test_config.properties through which Robolectric finds it.
Usage: aapt.py <whmcs: true|false> <config URL>"""
import os, re, subprocess, sys

whmcs = sys.argv[1] == "true"
config_url = sys.argv[2]
src = os.path.abspath("../src/main")
target = os.path.abspath("target")
gen = os.path.join(target, "generated-sources", "r")
aars = os.path.abspath("../aars/target")
libraries = [line.split(" ", 1) for line in open(os.path.join(aars, "aar-res.txt")).read().split("\n") if line]

# forward @id/ references in library layouts need the ids declared
ids_res = os.path.join(target, "ids-res", "values")
os.makedirs(ids_res, exist_ok=True)
ids = set()
for _, res in libraries + [("", os.path.join(src, "res"))]:
    for folder, _, files in os.walk(res) if res != "-" else []:
        for file in files:
            if file.endswith(".xml"):
                ids.update(re.findall(r"\"@id/([A-Za-z0-9_]+)\"", open(os.path.join(folder, file), encoding="utf-8").read()))
with open(os.path.join(ids_res, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(src, "AndroidManifest.xml"),
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", os.path.join(src, "res")]
for _, res in libraries:
    if res != "-":
        command += ["-S", res]
command += ["-S", os.path.dirname(ids_res), "-A", os.path.join(src, "assets"), "-J", gen,
            "-F", os.path.join(target, "resources.ap_")]
os.makedirs(gen, exist_ok=True)
subprocess.run(command, check=True)

# the app's R is made non-final so that each library's R can extend it
r_path = os.path.join(gen, "io", "beltaro", "nil", "R.java")
r_text = open(r_path).read()
open(r_path, "w").write(r_text.replace("public final class", "public class").replace("public static final class", "public static class"))
inner = re.findall(r"public static final class (\w+)", r_text)
for package, _ in libraries:
    if package == "io.beltaro.nil":
        continue
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package
                + "".join("    public static final class %s extends io.beltaro.nil.R.%s {}\n" % (c, c) for c in inner) + "}\n")

with open(os.path.join(gen, "io", "beltaro", "nil", "BuildConfig.java"), "w") as f:
    f.write("""package io.beltaro.nil;

/** The build flavour: the V2board build (the default) or the Whmcs one. */
public final class BuildConfig {
    public static final boolean whmcs = %s;
    public static final boolean enableRegister = %s;
    public static final boolean needRegisterConfig = %s;
    /** Where the app config is fetched; a system property of the same name overrides it. */
    public static final String CONFIG_URL = System.getProperty("nil.configUrl", "%s");
}
""" % (str(whmcs).lower(), str(not whmcs).lower(), str(not whmcs).lower(), config_url))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\n"
            % (os.path.join(target, "resources.ap_"), os.path.join(src, "AndroidManifest.xml")))
