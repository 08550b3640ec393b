#!/usr/bin/env python3
"""Build helper that pom.xml runs: unpacks the AARs Maven resolved (target/aars.txt) into target/classes,
adapts their resources to Debian's aapt 1, links them with the app's into target/resources.ap_, writes
the R classes of the app and of each library package, and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def adapt(res):
    """Rewrites what aapt 1 (API 29) rejects; drops the folders for API 30 and later."""
    for d in glob.glob(f'{res}/*-v[0-9]*'):
        if int(re.search(r'-v(\d+)', d).group(1)) >= 30:
            shutil.rmtree(d)
    files = glob.glob(f'{res}/*/*.xml')
    texts = {f: open(f, encoding='utf-8').read() for f in files}
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', ''.join(texts.values())))
    for f, t in texts.items():
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', t)
        t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
        t = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        if '/layout' in f:
            t = t.replace('"@id/', '"@+id/')
        open(f, 'w', encoding='utf-8').write(t)


def symbols(path):
    """Reads an R.txt: (type, name) -> (java type, value)."""
    table = {}
    for line in open(path, encoding='utf-8'):
        kind, typ, name, value = line.strip().split(' ', 3)
        table[(typ, name)] = (kind, value)
    return table


shutil.rmtree(f'{T}/aar', ignore_errors=True)
res_dirs, packages = ['src/main/res'], {}
for i, aar in enumerate(open(f'{T}/aars.txt').read().split(os.pathsep)):
    d = f'{T}/aar/{i}'
    zipfile.ZipFile(aar.strip()).extractall(d)
    for jar in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
        zipfile.ZipFile(jar).extractall(f'{T}/classes')
    if os.path.isdir(f'{d}/res'):
        adapt(f'{d}/res')
        res_dirs.append(f'{d}/res')
    if os.path.exists(f'{d}/R.txt'):
        package = re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
        packages.setdefault(package, set()).update(symbols(f'{d}/R.txt'))

gen = f'{T}/generated-sources/r'
os.makedirs(gen, exist_ok=True)
os.makedirs(f'{T}/assets', exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-I', FRAMEWORK, '-F', f'{T}/resources.ap_', '-J', gen, '--output-text-symbols', T]
               + [a for d in res_dirs for a in ('-S', d)], check=True)

linked = symbols(f'{T}/R.txt')
for package, names in packages.items():
    classes = {}
    for typ, name in sorted(names & linked.keys()):
        kind, value = linked[(typ, name)]
        classes.setdefault(typ, []).append(f'    public static final {kind} {name} = {value};')
    java = [f'package {package};', 'public final class R {']
    for typ, fields in classes.items():
        java += [f'  public static final class {typ} {{'] + fields + ['  }']
    os.makedirs(f'{gen}/{package.replace(".", "/")}', exist_ok=True)
    open(f'{gen}/{package.replace(".", "/")}/R.java', 'w').write('\n'.join(java + ['}', '']))

os.makedirs(f'{T}/classes/com/android/tools', exist_ok=True)
open(f'{T}/classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
    f'android_merged_assets={T}/assets\nandroid_resource_apk={T}/resources.ap_\n'
    'android_custom_package=com.brasatec.player\n')
