// Runs in gmavenplus:execute (generate-sources), after Maven resolved the dependencies.
// 1. every <type>aar</type> artifact: unzip once to target/aar/<name>/, then point the artifact at its
//    classes.jar and mark it "added to classpath" -> kotlinc, javac and surefire all see it.
// 2. aapt (Debian, Android 10) compiles app + library resources against Debian's framework-res.apk:
//    R.java for the app and for every library package (--extra-packages), and a resources apk.
// 3. com/android/tools/test_config.properties tells Robolectric where the manifest and apk are.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.util.zip.ZipFile

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z -> z.entries().each { e ->
        def out = new File(dest, e.name)
        if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry $e")
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs(); z.getInputStream(e).withCloseable { Files.copy(it, out.toPath()) }
    } }
}

def target = new File(project.build.directory)
def onClasspath = new DefaultArtifactHandler('aar')
onClasspath.addedToClasspath = true
onClasspath.language = 'java'

def libs = [], extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) { dir.deleteDir(); unzip(a.file, dir) }
    def jar = new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->        // e.g. emoji2's repackaged flatbuffers
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${j.name - '.jar'}", a.version, a.scope, 'jar', null, onClasspath)
        x.file = j; extraJars << x
    }
    a.file = jar
    a.artifactHandler = onClasspath
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    libs << [dir: dir, pkg: pkg, res: new File(dir, 'res')]
}

// Maven re-derives project.artifacts from the resolved set before every plugin: add extras there
if (extraJars) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extraJars)

// aapt 10 knows neither API 31+ framework attributes nor aapt2's <id> tag
def patch = { File resDir -> resDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!f.name.endsWith('.xml')) return
    def t = f.text, p = t
    // keeps the field R.styleable.X_android_lStar (read by androidx.core) but as a local attribute
    p = p.replaceAll(/<attr name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
    p = p.replaceAll(/\s+android:lStar="[^"]*"/, '')
    p = p.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
    if (p != t) f.text = p
} }

def framework = new File('/usr/share/android-framework-res/framework-res.apk')
if (!framework.exists() || ['sh', '-c', 'command -v aapt'].execute().waitFor() != 0)
    throw new IllegalStateException('needs Debian packages: apt-get install -y aapt android-framework-res')
def gen = new File(target, 'generated-sources/r'); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
def resDirs = [new File(project.basedir, 'src/main/res')] + libs*.res.findAll { it.isDirectory() }
resDirs.drop(1).each(patch)
def extra = (libs*.pkg as Set) - appPkg
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', framework.path, '-J', gen.path, '-F', apk.path,
           '--extra-packages', extra.join(':')] + resDirs.collectMany { ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// the app's own R.java lives in src/main/java (its ids are pinned by res/values/public.xml)
new File(gen, appPkg.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(gen.path)
// the flavor's BuildConfig and tests, and the stand-ins of stubs/ on the test class path
project.addCompileSourceRoot(new File(project.basedir, "src/${flavor}/java").path)
project.addTestCompileSourceRoot(new File(project.basedir, "src/${flavor}/test/java").path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
log.info("android.groovy: ${libs.size()} AARs on the class path, R for ${extra.size() + 1} packages, ${apk.name}")
