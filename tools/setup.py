#!/usr/bin/env python3
"""Makes the Android libraries (AARs) usable by Maven and compiles the resources with aapt.

1. Installs a tiny Maven build extension that maps dependency type `aar` to a class-path `.jar`.
2. Runs `mvn dependency:resolve` until it passes; every missing `.jar` whose POM says
   `<packaging>aar</packaging>` is made from that AAR's classes.jar (merged with its libs/*.jar).
3. Runs Debian's aapt on the app's res plus every AAR's res: the libraries' R classes go to
   build/gen/r, the resources apk (with assets) to build/res.apk, and Robolectric's
   test_config.properties to build/robolectric.
"""
import io, os, re, shutil, subprocess, sys, urllib.request, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
CENTRAL = "https://repo.maven.apache.org/maven2"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXT = ("cc.hk2026.build", "aar-handler", "1")
BUILD = os.path.join(ROOT, "build")

COMPONENTS = """<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><language>java</language>
<addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
"""


def path_of(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def install_extension():
    g, a, v = EXT
    jar = path_of(g, a, v, "jar")
    os.makedirs(os.path.dirname(jar), exist_ok=True)
    with zipfile.ZipFile(jar, "w") as z:
        z.writestr("META-INF/plexus/components.xml", COMPONENTS)
    with open(path_of(g, a, v, "pom"), "w") as f:
        f.write(f"<project><modelVersion>4.0.0</modelVersion><groupId>{g}</groupId>"
                f"<artifactId>{a}</artifactId><version>{v}</version></project>\n")


def mvn(*args):
    r = subprocess.run(["mvn", "-B", *args], cwd=ROOT, capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def fetch(url):
    with urllib.request.urlopen(url, timeout=120) as r:
        return r.read()


def jar_from_aar(g, a, v):
    aar = path_of(g, a, v, "aar")
    if not os.path.exists(aar):
        pom = path_of(g, a, v, "pom")
        text = open(pom).read() if os.path.exists(pom) else fetch(f"{CENTRAL}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").decode()
        if "<packaging>aar</packaging>" not in text:
            sys.exit(f"{g}:{a}:{v} is missing and is not an AAR")
        data = fetch(f"{CENTRAL}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.aar")
        os.makedirs(os.path.dirname(aar), exist_ok=True)
        open(aar, "wb").write(data)
    out = io.BytesIO()
    seen = set()
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as jar:
        inner = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in inner:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as part:
                for e in part.namelist():
                    if e not in seen and not e.endswith("/"):
                        seen.add(e)
                        jar.writestr(e, part.read(e))
        if not seen:
            jar.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
    open(path_of(g, a, v, "jar"), "wb").write(out.getvalue())


def resolve():
    for _ in range(20):
        code, out = mvn("dependency:resolve", "dependency:resolve-plugins")
        if code == 0:
            return
        missing = set(re.findall(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)", out))
        missing = {m for m in missing if m[0] != "cc.hk2026" and not os.path.exists(path_of(*m, "jar"))}
        if not missing:
            sys.exit(out)
        for g, a, v in sorted(missing):
            jar_from_aar(g, a, v)
    sys.exit("dependencies did not resolve")


def fix_values(path):
    """Debian's aapt is older than aapt2 and framework-res is API 29: rewrite what it can't read."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    new = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', new)
    new = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", new)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


def resources():
    code, out = mvn("dependency:build-classpath", "-Dmdep.outputFile=" + os.path.join(BUILD, "classpath.txt"))
    if code != 0:
        sys.exit(out)
    aars = os.path.join(BUILD, "aars")
    shutil.rmtree(aars, ignore_errors=True)
    res_dirs, packages = [], []
    for jar in open(os.path.join(BUILD, "classpath.txt")).read().strip().split(os.pathsep):
        aar = jar[:-4] + ".aar"
        if not os.path.exists(aar):
            continue
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if not any(n.startswith("res/") and not n.endswith("/") for n in names):
                continue
            dest = os.path.join(aars, os.path.basename(aar)[:-4])
            for n in names:
                if n.startswith("res/") and not n.endswith("/"):
                    z.extract(n, dest)
        for d, _, files in os.walk(os.path.join(dest, "res")):
            for f in files:
                if f.endswith(".xml") and os.path.basename(d).startswith("values"):
                    fix_values(os.path.join(d, f))
        res_dirs.append(os.path.join(dest, "res"))
        if package not in packages and package != "cc.hk2026.glasswing":
            packages.append(package)
    gen = os.path.join(BUILD, "gen", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # framework-res is API 29: the API 34 service type "specialUse" is left out of aapt's copy only.
    manifest = os.path.join(BUILD, "AndroidManifest.xml")
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8") as f:
        text = re.sub(r'\s*android:foregroundServiceType="specialUse"', "", f.read())
    open(manifest, "w", encoding="utf-8").write(text)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-I", FRAMEWORK,
           "-M", manifest, "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(BUILD, "res.apk"),
            "-A", os.path.join(ROOT, "src/main/assets")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit(r.stdout + r.stderr)
    # The app's own R.java is the first commit's; aapt gives the same ids (res/values/public.xml).
    os.remove(os.path.join(gen, "cc", "hk2026", "glasswing", "R.java"))
    props = os.path.join(BUILD, "robolectric", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(BUILD, 'res.apk')}\n"
                f"android_custom_package=cc.hk2026.glasswing\n")


if __name__ == "__main__":
    os.makedirs(BUILD, exist_ok=True)
    install_extension()
    resolve()
    resources()
