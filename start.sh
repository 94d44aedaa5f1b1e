#!/usr/bin/env bash
# The start: builds, then runs MainActivity under Robolectric with the replacement API server from stubs/,
# taking the page's calls and the person's actions from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Dlearn.api.bases=http://127.0.0.1:18089 \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.teldebex.learn.Launcher
