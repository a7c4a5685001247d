#!/usr/bin/env python3
"""Android steps of the Maven build (called by exec-maven-plugin in generate-sources).

Unpacks every AAR that Maven copied to <build dir>/aar/{main,test}: its classes go to classes/ (test AARs to
test-classes/), its res/ and manifest to aar-unpacked/. Merges the library manifests into the app's,
compiles all resources with aapt into target/aapt/resources.ap_ with the libraries' R classes, and writes the
test_config.properties through which Robolectric finds the manifest and the resource apk.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
BUILD_DIR = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(ROOT, "target")
UNPACKED, AAPT = os.path.join(BUILD_DIR, "aar-unpacked"), os.path.join(BUILD_DIR, "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
APP_PACKAGE = "me.selvenia.nsignage"


def unpack(scope, classes_dir):
    libs = []
    folder = os.path.join(BUILD_DIR, "aar", scope)
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        out = os.path.join(UNPACKED, name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, name)) as aar:
            aar.extractall(out)
        jars = ["classes.jar"]
        if os.path.isdir(os.path.join(out, "libs")):
            jars += ["libs/" + j for j in os.listdir(os.path.join(out, "libs")) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(os.path.join(out, jar)):
                with zipfile.ZipFile(os.path.join(out, jar)) as z:
                    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
                    z.extractall(classes_dir, [n for n in z.namelist()
                                               if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
        libs.append(out)
    return libs


def fix_values(res):
    """Rewrites the two forms of values XML that aapt v1 does not accept."""
    for d in [d for d in os.listdir(res) if d.startswith("values")]:
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def merge_manifests(app_manifest, libs):
    """Adds the libraries' permissions and application components to the app's manifest, merging by name."""
    ET.register_namespace("android", ANDROID_NS[1:-1])
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    tree = ET.parse(app_manifest)
    root, app = tree.getroot(), tree.getroot().find("application")
    packages = []
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE)
        lib_root = ET.fromstring(text)
        packages.append(lib_root.get("package"))
        for el in lib_root:
            if el.tag in ("uses-permission", "permission") and \
                    not any(e.get(ANDROID_NS + "name") == el.get(ANDROID_NS + "name") for e in root.findall(el.tag)):
                root.insert(0, el)
        for el in lib_root.findall("application/*"):
            same = [e for e in app if e.tag == el.tag and e.get(ANDROID_NS + "name") == el.get(ANDROID_NS + "name")]
            if not same:
                app.append(el)
            else:
                for child in el:
                    if not any(c.tag == child.tag and c.get(ANDROID_NS + "name") == child.get(ANDROID_NS + "name") for c in same[0]):
                        same[0].append(child)
    for el in root.iter():
        for key in [k for k in el.attrib if k.startswith("{http://schemas.android.com/tools}")]:
            del el.attrib[key]
    out = os.path.join(AAPT, "AndroidManifest.xml")
    tree.write(out, encoding="utf-8", xml_declaration=True)
    return out, [p for p in packages if p and p != APP_PACKAGE]


def main():
    shutil.rmtree(AAPT, ignore_errors=True)
    gen = os.path.join(AAPT, "gen")
    os.makedirs(gen)
    libs = unpack("main", os.path.join(BUILD_DIR, "classes"))
    unpack("test", os.path.join(BUILD_DIR, "test-classes"))
    res_dirs = [os.path.join(ROOT, "src/main/res")]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            fix_values(os.path.join(lib, "res"))
            res_dirs.append(os.path.join(lib, "res"))
    manifest, packages = merge_manifests(os.path.join(ROOT, "src/main/AndroidManifest.xml"), libs)
    apk = os.path.join(AAPT, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk,
           "-A", os.path.join(ROOT, "src/main/assets"), "--extra-packages", ":".join(sorted(set(packages)))]
    for res in res_dirs:
        cmd += ["-S", res]
    if not os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        del cmd[cmd.index("-A"):cmd.index("-A") + 2]
    if subprocess.run(cmd).returncode:
        sys.exit("aapt failed")
    # The app's own R.java is part of the sources, with the ids that aapt is pinned to by public.xml.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))
    config = os.path.join(AAPT, "test-config", "com", "android", "tools")
    os.makedirs(config)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
