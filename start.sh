#!/bin/bash
# Builds the plug-in, assembles an Eclipse IDE in target/eclipse from the platform jars the build
# resolves, and starts it with the plug-in installed (under xvfb-run when there is no display).
# Arguments are passed on to Eclipse, e.g. -data DIR for the workspace. With --assemble (as the
# build calls it before the tests that run inside Eclipse) it only assembles.
set -euo pipefail
cd "$(dirname "$0")"
ECLIPSE=$PWD/target/eclipse
[ "${1:-}" = --assemble ] || mvn -B -q package -DskipTests
mkdir -p "$ECLIPSE/configuration"
cp target/com.sencha.eclipse.plugin-*.jar "$ECLIPSE/plugins/"

# Batik (for the workbench's CSS engine) and JXPath are served as plain jars or with imports that
# the registry cannot meet: each is wrapped into one bundle that exports all of its packages.
wrap() {
  local name=$1 version=$2; shift 2
  local dir="$ECLIPSE/wrap/$name"
  mkdir -p "$dir" && mv "$@" "$dir/"
  (
    cd "$dir"
    jars=$(ls *.jar)
    packages=$(for j in $jars; do unzip -Z1 "$j" | grep '\.class$' | sed 's|/[^/]*$||'; done | sort -u | tr / . \
      | sed 's/^org\.w3c\.css\.sac.*/&;version="1.3.0"/;s/^org\.apache\..*/&;version="'"$version"'"/' | paste -sd, -)
    {
      echo "Manifest-Version: 1.0"
      echo "Bundle-ManifestVersion: 2"
      echo "Bundle-SymbolicName: $name"
      echo "Bundle-Version: $version"
      echo "Bundle-ClassPath: .,$(echo $jars | tr ' ' ,)" | fold -w 69 | sed '2,$s/^/ /'
      echo "Export-Package: $packages" | fold -w 69 | sed '2,$s/^/ /'
    } > MANIFEST.MF
    jar cfm "../../plugins/$name.jar" MANIFEST.MF $jars
  )
}
cd "$ECLIPSE/plugins"
wrap org.apache.batik.css 1.17.0 batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar
wrap org.apache.commons.jxpath 1.3.0 commons-jxpath-*.jar
cd - >/dev/null

# Every bundle in plugins/ is installed; the runtime core is started first.
bundles=""
for jar in "$ECLIPSE"/plugins/*.jar; do
  name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$name" in
    ""|org.eclipse.osgi) continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) start="@2:start" ;;
    org.eclipse.core.runtime) start="@start" ;;
    *) start="" ;;
  esac
  bundles="$bundles,reference:file:$(realpath "$jar")$start"
done
cat > "$ECLIPSE/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.instance.area.default=@user.home/sencha-eclipse-workspace
INI
[ "${1:-}" != --assemble ] || exit 0

run=(java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$(ls "$ECLIPSE"/plugins/org.eclipse.osgi-*.jar)"
     org.eclipse.core.runtime.adaptor.EclipseStarter -configuration "$ECLIPSE/configuration" -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"; else exec "${run[@]}"; fi
