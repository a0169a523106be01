#!/usr/bin/env bash
# The hosts the server needs, from the Maven-resolved classpath (run `mvn package` first): a
# ZooKeeper 3.4.10 server on 127.0.0.1:2181 and a Kafka 1.1.1 broker on 127.0.0.1:9092, with their
# data and logs in target/hosts, which stop removes.
#   bin/hosts.sh start [topic ...]  start both, create the node /mob_datasync and the topics given
#   bin/hosts.sh stop
#   bin/hosts.sh test               build, start the hosts with the tests' topics, run the tests, stop
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/hosts
java="java -Xmx512m -Dzookeeper.jmx.log4j.disable=true -Dlog4j.configuration=file:srv/src/main/resources/log4j.properties"
wait_port() {
	for i in $(seq 60); do
		(echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
		kill -0 "$2" 2>/dev/null || break
		sleep 1
	done
	echo "nothing listens on 127.0.0.1:$1, see $dir/*.log" >&2; return 1
}

case "$1" in
start)
	shift
	mkdir -p "$dir"
	cp=$(cat srv/target/classpath.txt)
	printf 'dataDir=%s/zookeeper\nclientPort=2181\nclientPortAddress=127.0.0.1\ntickTime=2000\n' "$dir" > "$dir/zoo.cfg"
	printf 'broker.id=0\nlisteners=PLAINTEXT://127.0.0.1:9092\nlog.dirs=%s/kafka\nzookeeper.connect=127.0.0.1:2181\noffsets.topic.replication.factor=1\n' "$dir" > "$dir/kafka.properties"
	$java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain "$dir/zoo.cfg" > "$dir/zookeeper.log" 2>&1 &
	echo $! > "$dir/zookeeper.pid"
	wait_port 2181 $!
	$java -cp "$cp" kafka.Kafka "$dir/kafka.properties" > "$dir/kafka.log" 2>&1 &
	echo $! > "$dir/kafka.pid"
	wait_port 9092 $!
	# the server creates only the last missing level of its nodes' paths
	$java -cp "$cp" org.apache.zookeeper.ZooKeeperMain -server 127.0.0.1:2181 create /mob_datasync "" > /dev/null 2>&1
	for topic in "$@"; do
		$java -cp "$cp" kafka.admin.TopicCommand --zookeeper 127.0.0.1:2181 --create --if-not-exists --topic "$topic" --partitions 1 --replication-factor 1 >> "$dir/topics.log" 2>&1
	done
	;;
stop)
	for host in kafka zookeeper; do
		[ -f "$dir/$host.pid" ] || continue
		pid=$(cat "$dir/$host.pid")
		kill "$pid" 2>/dev/null || true
		while kill -0 "$pid" 2>/dev/null; do sleep 1; done
	done
	rm -rf "$dir"
	;;
test)
	mvn -B package -DskipTests
	"$0" stop
	"$0" start a sync_a
	rc=0
	mvn -B test || rc=$?
	"$0" stop
	exit $rc
	;;
*)
	echo "usage: $0 start [topic ...] | stop | test" >&2
	exit 2
	;;
esac
