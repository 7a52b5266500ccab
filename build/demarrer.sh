#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric (with the server of stubs/serveur, which the run
# starts), saves a PNG screenshot of the screen it shows and prints its path.
set -euo pipefail
cd "$(dirname "$0")/.."
ecran=$PWD/target/ecran.png
rm -f "$ecran"
mvn -B -q test -Dapi.url=http://127.0.0.1:8787 -Dtest='DemarrageTest#sans_session_la_connexion' -Dsurefire.failIfNoSpecifiedTests=false -Dorion.capture="$ecran"
echo "$ecran"
