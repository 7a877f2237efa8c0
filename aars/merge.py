"""Unpacks the AARs that Maven listed in target/aars.txt: their classes (classes.jar, libs/*.jar)
are merged into target/classes, their resources are patched for Debian's aapt (v1), and
target/aar-res.txt lists "package resdir" per library for the app's aapt step."""
import os, re, shutil, zipfile

target = "target"
classes = os.path.join(target, "classes")
out = os.path.join(target, "aar")
shutil.rmtree(out, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def merge_jar(data, name):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            path = entry.filename
            if entry.is_dir() or path == "META-INF/MANIFEST.MF":
                continue
            if path.endswith(".kotlin_module"):
                # each library keeps its module file, or top-level functions are lost
                path = "META-INF/" + name + "-" + os.path.basename(path)
            dest = os.path.join(classes, path)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(jar.read(entry))


def patch(res):
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for file in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, file)
            if not file.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
            fixed = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", fixed)
            fixed = re.sub(r"<dimen (name=\"[^\"]+\")>(\d+%)</dimen>",
                           r'<item \1 type="dimen" format="fraction">\2</item>', fixed)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


listing = []
with open(os.path.join(target, "aars.txt")) as f:
    aars = [p for p in f.read().strip().split(os.pathsep) if p]
for aar in aars:
    name = os.path.basename(aar)[:-4]
    home = os.path.join(out, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(home)
    if os.path.exists(os.path.join(home, "classes.jar")):
        merge_jar(os.path.join(home, "classes.jar"), name)
    libs = os.path.join(home, "libs")
    for lib in sorted(os.listdir(libs)) if os.path.isdir(libs) else []:
        merge_jar(os.path.join(libs, lib), name + "-" + lib[:-4])
    with open(os.path.join(home, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
    res = os.path.join(home, "res")
    if os.path.isdir(res) and os.listdir(res):
        patch(res)
        listing.append(package + " " + os.path.abspath(res))
    else:
        listing.append(package + " -")

with open(os.path.join(target, "aar-res.txt"), "w") as f:
    f.write("\n".join(listing) + "\n")
