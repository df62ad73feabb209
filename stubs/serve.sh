#!/usr/bin/env bash
# Stand-in for the update server (LauncherConfig.UPDATE_BASE_URL) and everything it serves:
# builds the stand-in client and launcher-updater.jar, lays out client.jar, client.version,
# launcher.version, ZallarexLauncher.jar, launcher-updater.jar, runtime-catalog.properties with
# jlink-made Java runtimes, and a JDK archive for JavaDownloader, then serves that folder on
# 127.0.0.1 with a plain static file server until stopped.
#
# Options:
#   --port N                 port to serve on (default 8765)
#   --client-version V       served client.version (default 1.0.0)
#   --launcher-jar JAR       launcher served as ZallarexLauncher.jar (default target/ZallarexLauncher.jar)
#   --launcher-version V     build the launcher again as version V and serve that (tries the self-update)
#   --launcher-permits LIST  Java majors the catalog permits for the launcher (default 17,21,25;
#                            give 25 to make a launcher started on Java 17 move to Temurin 25)
#   --client-permits LIST    Java majors the catalog permits for the client (default 17,21,25)
#   --newer-java-client      build the client's window class with Temurin 25, so it fails on Java 17
set -euo pipefail
cd "$(dirname "$0")/.."
port=8765 client_version=1.0.0 launcher_jar=target/ZallarexLauncher.jar launcher_version=
launcher_permits=17,21,25 client_permits=17,21,25 newer_client=
while [ $# -gt 0 ]; do
  case "$1" in
    --port) port=$2; shift ;;
    --client-version) client_version=$2; shift ;;
    --launcher-jar) launcher_jar=$2; shift ;;
    --launcher-version) launcher_version=$2; shift ;;
    --launcher-permits) launcher_permits=$2; shift ;;
    --client-permits) client_permits=$2; shift ;;
    --newer-java-client) newer_client=1 ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
  shift
done
jdk17=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)
jdk25=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
work=target/stub-server
site=$work/site
base=http://127.0.0.1:$port/
case "$(uname -m)" in aarch64|arm64) platform=linux-aarch64 ;; *) platform=linux-x64 ;; esac
rm -rf "$site" "$work/classes" && mkdir -p "$site/runtimes" "$work/classes/client" "$work/classes/updater"
[ -f "$launcher_jar" ] || mvn -B -q package -DskipTests

# The stand-in client and launcher-updater.jar.
javac --release 8 -d "$work/classes/client" stubs/client/net/runelite/client/ClientInstanceLock.java stubs/client/zallarex/stub/ClientWindow.java
if [ -n "$newer_client" ]; then
  "$jdk25/bin/javac" --release 25 -d "$work/classes/client" stubs/client/zallarex/stub/ClientWindow.java
fi
jar --create --file "$site/client.jar" --main-class net.runelite.client.ClientInstanceLock -C "$work/classes/client" .
javac --release 8 -d "$work/classes/updater" stubs/updater/LauncherUpdater.java
jar --create --file "$site/launcher-updater.jar" --main-class LauncherUpdater -C "$work/classes/updater" .
echo "$client_version" > "$site/client.version"

# The served launcher, optionally built again with a raised version.
if [ -n "$launcher_version" ]; then
  rm -rf "$work/launcher" && mkdir -p "$work/launcher"
  cp -r pom.xml src "$work/launcher/"
  sed -i "0,/<version>[^<]*<\/version>/s//<version>$launcher_version<\/version>/" "$work/launcher/pom.xml"
  sed -i "s/LAUNCHER_VERSION = \"[^\"]*\"/LAUNCHER_VERSION = \"$launcher_version\"/" \
    "$work/launcher/src/main/java/com/zallarex/launcher/core/BuildInfo.java"
  (cd "$work/launcher" && mvn -B -q package -DskipTests)
  launcher_jar=$work/launcher/target/ZallarexLauncher.jar
fi
cp "$launcher_jar" "$site/ZallarexLauncher.jar"
version_of() { unzip -p "$1" META-INF/MANIFEST.MF | sed -n 's/^Implementation-Version: *//p' | tr -d '\r'; }
printf '%s\n%s\n' "$(version_of "$site/ZallarexLauncher.jar")" \
  "$(sha256sum "$site/ZallarexLauncher.jar" | cut -d' ' -f1)" > "$site/launcher.version"

# Java runtimes made with jlink: Temurin 25 preferred, OpenJDK 17 the fallback.
runtime() { # id jdk
  local image=$work/images/$1
  if [ ! -d "$image" ]; then
    "$2/bin/jlink" --add-modules java.desktop,java.logging,java.management,jdk.management,jdk.unsupported \
      --strip-debug --no-header-files --no-man-pages --output "$image"
  fi
  tar -czf "$site/runtimes/$1.tar.gz" -C "$work/images" "$1"
  local version; version=$(sed -n 's/^JAVA_VERSION="\(.*\)"/\1/p' "$image/release")
  printf '%s.version=%s\n%s.major=%s\n%s.%s.url=%sruntimes/%s.tar.gz\n%s.%s.sha256=%s\n' \
    "$1" "$version" "$1" "${version%%.*}" "$1" "$platform" "$base" "$1" \
    "$1" "$platform" "$(sha256sum "$site/runtimes/$1.tar.gz" | cut -d' ' -f1)"
}
entry() { # key permitted
  printf '%s.permitted=%s\n%s.preferred=temurin-25\n%s.fallback=openjdk-17\n' "$1" "$2" "$1" "$1"
}
{
  echo "revision=$(date +%s)"
  for version in $(for jar in target/ZallarexLauncher.jar "$site/ZallarexLauncher.jar"; do version_of "$jar"; done | sort -u); do
    entry "launcher-$version" "$launcher_permits"
  done
  entry "sha256-$(sha256sum "$site/client.jar" | cut -d' ' -f1)" "$client_permits"
  runtime temurin-25 "$jdk25"
  runtime openjdk-17 "$jdk17"
} > "$site/runtime-catalog.properties"
# JavaDownloader's JDK, for -Dzallarex.jdk.url.
cp "$site/runtimes/openjdk-17.tar.gz" "$site/jdk.tar.gz"

echo "Serving $site on $base (jdk archive: ${base}jdk.tar.gz)"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$site"
