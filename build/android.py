#!/usr/bin/env python3
"""Android build step for Maven (generate-sources): stands in for the Android Gradle plugin.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
resources into target/aar-res), links the app's and the libraries' resources with Debian's aapt
into target/resources.ap_, writes one R class per package and the view-binding classes of the
app's layouts into target/generated-sources/r.
"""
import glob, os, re, shutil, struct, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
GEN = os.path.join(T, "generated-sources", "r")
RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.valmerix.commerce", "com.payu.phonepe"]
BINDING_PACKAGE = "com.valmerix.databinding"
# Old support-library names still used by SlidingUpPanel 3.4.0, and their androidx homes (jetifier's job).
SUPPORT = [(b"android/support/v4/widget/", b"androidx/core/widget/"), (b"android/support/v4/view/", b"androidx/core/view/"),
           (b"android/support/v7/widget/RecyclerView", b"androidx/recyclerview/widget/RecyclerView")]


def jetify(data):
    """Rewrites the UTF8 constants of a class file from support-library to androidx names."""
    out, count, i = bytearray(data[:10]), struct.unpack(">H", data[8:10])[0], 10
    n = 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length]
            for old, new in SUPPORT:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            i += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            n += 1 if tag not in (5, 6) else 2
            continue
        n += 1
    return bytes(out + data[i:])


def unpack_aars():
    """Returns [(package, res dir)] of the libraries that have resources."""
    libs, classes = [], os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, "aar", name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if n.endswith(".class"):
                                data = z.read(n)
                                if b"android/support/" in data:
                                    data = jetify(data)
                                os.makedirs(os.path.dirname(os.path.join(classes, n)), exist_ok=True)
                                open(os.path.join(classes, n), "wb").write(data)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
            fixed = os.path.join(T, "aar-res", name)
            if not os.path.isdir(fixed):
                shutil.copytree(res, fixed)
                for f in glob.glob(os.path.join(fixed, "*", "*.xml")):
                    text = open(f, encoding="utf-8").read()
                    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                    new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
                    if "/layout" in f:
                        new = new.replace('"@id/', '"@+id/')
                    if new != text:
                        open(f, "w", encoding="utf-8").write(new)
            libs.append((package, fixed))
    return libs


def link(libs):
    rdir = os.path.join(T, "r-flat")
    os.makedirs(rdir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-S", RES]
    for _, res in libs:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", rdir, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    r = open(glob.glob(os.path.join(rdir, "**", "R.java"), recursive=True)[0], encoding="utf-8").read()
    for package in sorted(set(APP_PACKAGES + [p for p, _ in libs])):
        d = os.path.join(GEN, *package.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w", encoding="utf-8").write(
            re.sub(r"^package [\w.]+;", f"package {package};", r, count=1, flags=re.M))


def camel(name, upper):
    parts = [p for p in re.split(r"_", name) if p]
    s = "".join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def view_class(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def bindings():
    """View binding as the Android Gradle plugin makes it: a class per layout with a field per id."""
    layouts = glob.glob(os.path.join(RES, "layout", "*.xml"))
    d = os.path.join(GEN, *BINDING_PACKAGE.split("."))
    os.makedirs(d, exist_ok=True)
    for path in layouts:
        name = os.path.basename(path)[:-4]
        cls = camel(name, True) + "Binding"
        xml = open(path, encoding="utf-8").read()
        root = re.search(r"<([\w.]+)[\s>]", re.sub(r"<\?.*?\?>|<!--.*?-->", "", xml, flags=re.S)).group(1)
        if root == "merge":
            continue
        fields = []
        for m in re.finditer(r"<([\w.]+)\b([^>]*?)/?>", xml, flags=re.S):
            tag, attrs = m.group(1), m.group(2)
            vid = re.search(r'android:id="@\+?id/([\w]+)"', attrs)
            if not vid:
                continue
            if tag == "include":
                inc = re.search(r'layout="@layout/(\w+)"', attrs).group(1)
                fields.append((BINDING_PACKAGE + "." + camel(inc, True) + "Binding", vid.group(1), True))
            else:
                fields.append((view_class(tag), vid.group(1), False))
        lines = [f"package {BINDING_PACKAGE};", "",
                 "/** Generated by build/android.py from layout/" + name + ".xml. */",
                 f"public final class {cls} {{",
                 f"  private final {view_class(root)} rootView;"]
        for t, i, _ in fields:
            lines.append(f"  public final {t} {camel(i, False)};")
        lines += [f"  private {cls}({view_class(root)} rootView) {{", "    this.rootView = rootView;"]
        for t, i, inc in fields:
            find = f"rootView.findViewById(com.valmerix.commerce.R.id.{i})"
            lines.append(f"    this.{camel(i, False)} = " + (f"{t}.bind({find});" if inc else f"({t}) {find};"))
        lines += ["  }",
                  f"  public {view_class(root)} getRoot() {{ return rootView; }}",
                  f"  public static {cls} inflate(android.view.LayoutInflater inflater) {{",
                  f"    return bind(inflater.inflate(com.valmerix.commerce.R.layout.{name}, null, false));", "  }",
                  f"  public static {cls} bind(android.view.View view) {{",
                  f"    return new {cls}(({view_class(root)}) view);", "  }", "}", ""]
        open(os.path.join(d, cls + ".java"), "w", encoding="utf-8").write("\n".join(lines))


if __name__ == "__main__":
    libs = unpack_aars()
    link(libs)
    bindings()
