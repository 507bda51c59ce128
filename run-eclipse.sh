#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse IDE 4.31 from Maven Central under target/eclipse,
# installs the plug-in in it and starts the workbench on the workspace target/workspace, with the
# stand-in analysis service from stubs/ on port 8642 (key demo-key).
set -euo pipefail
cd "$(dirname "$0")"
E=$PWD/target/eclipse
P=$E/plugins
rm -rf "$P" "$E/configuration"
mvn -B -q -Peclipse package -DskipTests
cp target/taltelor.ai-1.0.0.jar "$P/"

# Manifests and file names below are in the form eclipse-host.md gives.
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT

# Batik, xmlgraphics-commons and commons-logging become the one bundle that e4.ui.css.core requires.
mkdir "$T/batik"
for j in "$P"/batik-*.jar "$P"/xmlgraphics-commons-*.jar "$P"/commons-logging-*.jar; do
    (cd "$T/batik" && jar xf "$j") && rm "$j"
done
rm -f "$T/batik/META-INF/MANIFEST.MF"
{
    echo "Bundle-ManifestVersion: 2"
    echo "Bundle-SymbolicName: org.apache.batik.css"
    echo "Bundle-Version: 1.17.0"
    echo "Export-Package: org.apache.batik.css.engine;version=\"1.17.0\""
    (cd "$T/batik" && find . -name '*.class' -printf '%h\n' | cut -c3- | tr / . | sort -u) |
        grep -vx org.apache.batik.css.engine | sed 's/.*/ ,&;version="1.17.0"/'
    echo 'Import-Package: org.w3c.css.sac;version="1.3.0",'
    echo ' org.w3c.css.sac.helpers;version="1.3.0",org.w3c.dom.svg,org.w3c.dom.smil'
    echo "DynamicImport-Package: *"
} > "$T/batik.mf"
jar cfm "$P/org.apache.batik.css-1.17.0.jar" "$T/batik.mf" -C "$T/batik" .

cat > "$T/sac.mf" <<'MF'
Bundle-ManifestVersion: 2
Bundle-SymbolicName: org.w3c.css.sac
Bundle-Version: 1.3.0
Export-Package: org.w3c.css.sac;version="1.3.0",
 org.w3c.css.sac.helpers;version="1.3.0",org.w3c.dom.svg,org.w3c.dom.smil
MF
jar ufm "$P"/xml-apis-ext-*.jar "$T/sac.mf"

# Nothing here serves these imports of commons-jxpath.
cat > "$T/jxpath.mf" <<'MF'
Import-Package: javax.servlet;resolution:=optional,
 javax.servlet.http;resolution:=optional,
 javax.servlet.jsp;resolution:=optional,
 javax.xml.parsers,javax.xml.transform,javax.xml.transform.dom,
 org.apache.commons.beanutils;resolution:=optional,
 org.jdom;resolution:=optional,org.jdom.input;resolution:=optional,
 org.w3c.dom
MF
jar ufm "$P"/commons-jxpath-*.jar "$T/jxpath.mf"

# The launcher finds the framework by this name, and unlike a bare EclipseStarter it ends the JVM
# when the workbench closes.
osgi=$(ls "$P"/org.eclipse.osgi-*.jar)
mv "$osgi" "${osgi/osgi-/osgi_}"

mkdir -p "$E/configuration"
bundles=()
for j in "$P"/*.jar; do
    case "$(basename "$j")" in
        org.eclipse.osgi_*|org.eclipse.equinox.launcher-*) continue ;;
        org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
        org.eclipse.core.runtime-*) s=@start ;;
        *) s= ;;
    esac
    bundles+=("reference:file:$j$s")
done
cat > "$E/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

java -cp target/classes/lib/gson.jar stubs/taltelor/stub/AnalysisServiceStub.java 8642 demo-key &
stub=$!
trap 'rm -rf "$T"; kill $stub' EXIT

java -Dtaltelor.api.url=http://127.0.0.1:8642/analyze -jar "$P"/org.eclipse.equinox.launcher-*.jar -install "$E" \
    -clean -configuration "$E/configuration" -data "$PWD/target/workspace" -consoleLog "$@"
