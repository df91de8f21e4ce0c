#!/usr/bin/env bash
# Plays the host's part in starting the app's servers (a stand-in for the host running its modular inputs):
# lays out $SPLUNK_HOME under the git-ignored run/splunk (the app's default confs and rulebook, the task server settings,
# a drivers folder with the PostgreSQL and MariaDB JDBC jars from Maven), builds if needed, starts the host stand-in
# (standin.host.HostStandIn) and runs the server with the input definition XML on stdin, as the host would, starting
# it again when its JVM exits (the query server ends itself when the files it watches change; PUT /keystore and
# DELETE /taskserver end the task server).
#   stubs/run.sh               task server  (TaskServerStart, stanza server://default; API http://127.0.0.1:9998/api)
#   stubs/run.sh queryserver   query server (DbxQueryServerStart, stanza dbxquery://default; port 9999)
# Environment: HOST_PORT (8089), SESSION_KEY (changeme), KEYSTORE_PASSWORD (changeme), DBX_TARGET (Maven build
# folder, target). Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=${DBX_TARGET:-target}
HOST_PORT=${HOST_PORT:-8089}
KEY=${SESSION_KEY:-changeme}
export SPLUNK_HOME=$ROOT/run/splunk
APP=$SPLUNK_HOME/etc/apps/splunk_app_db_connect
MVN="mvn -B -q -Ddbx.target=$T"
trap 'kill ${SERVER_PID:-} ${HOST_PID:-} 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM

case "${1:-taskserver}" in
  taskserver) MAIN=com.splunk.dbx.server.bootstrap.TaskServerStart STANZA=server://default
              YML=001_com/src/main/resources/dbx_task_server.yml ;;
  queryserver) MAIN=com.splunk.dbx.command.DbxQueryServerStart STANZA=dbxquery://default
              YML=002_splunk/src/main/resources/dbxquery_server.yml ;;
  *) echo "usage: $0 [taskserver|queryserver]" >&2; exit 2 ;;
esac

mkdir -p "$APP/default" "$APP/bin" "$APP/config" "$APP/drivers" "$SPLUNK_HOME/var/lib/splunk/modinputs"
cp app/default/*.conf "$APP/default/"
cp app/bin/rulebook.csv "$APP/bin/"
cp "$YML" "$APP/config/"
[ -f "$APP/drivers/postgresql-42.7.13.jar" ] || $MVN -N dependency:copy \
  -Dartifact=org.postgresql:postgresql:42.7.13 -DoutputDirectory="$APP/drivers"
[ -f "$APP/drivers/mariadb-java-client-3.5.1.jar" ] || $MVN -N dependency:copy \
  -Dartifact=org.mariadb.jdbc:mariadb-java-client:3.5.1 -DoutputDirectory="$APP/drivers"

CP_FILE=$ROOT/run/classpath.txt
if [ ! -f "$CP_FILE" ] || [ -n "$(find pom.xml */pom.xml */src/main app -newer "$CP_FILE" -print -quit)" ]; then
  $MVN -pl 001_com -am -Dmaven.test.skip=true package dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
fi
CP=001_com/$T/classes:$(cat "$CP_FILE")

if curl -s -o /dev/null "http://127.0.0.1:$HOST_PORT/"; then
  echo "using the host stand-in already answering on port $HOST_PORT" >&2   # the other server's run
else
  java -cp "$CP" standin.host.HostStandIn "$SPLUNK_HOME" "$HOST_PORT" "$KEY" &
  HOST_PID=$!
  for _ in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:$HOST_PORT/" && break; sleep 0.2; done
fi

while :; do
  java -cp "$CP" "$MAIN" <<EOF &
<input>
  <server_host>localhost</server_host>
  <server_uri>http://127.0.0.1:$HOST_PORT</server_uri>
  <session_key>$KEY</session_key>
  <checkpoint_dir>$SPLUNK_HOME/var/lib/splunk/modinputs/${STANZA%%:*}</checkpoint_dir>
  <configuration>
    <stanza name="$STANZA">
      <param name="config_file">\${SPLUNK_HOME}/etc/apps/splunk_app_db_connect/config/$(basename "$YML")</param>
      <param name="keystore_password">${KEYSTORE_PASSWORD:-changeme}</param>
    </stanza>
  </configuration>
</input>
EOF
  SERVER_PID=$!
  wait $SERVER_PID || true
  echo "$MAIN exited; starting it again" >&2
  sleep 2
done
