#!/usr/bin/env bash
# Starts JSConfig against the scanhead stand-in (stubs/ScanheadStandIn.java) inside two network
# namespaces joined by a veth pair, so that its broadcasts never leave this machine. Run as root.
# Scanheads may be given as the stand-in takes them: serial,mac,setup,address,cableId,build ...
set -u
cd "$(dirname "$0")/.."
command -v ip >/dev/null || apt-get install -y iproute2 >/dev/null || exit 1
[ $# -gt 0 ] || set -- 1001,00:0C:4D:00:10:01,static,192.168.1.50,3,3858 \
	1002,00:0C:4D:00:10:02,id,192.168.1.100,1,3858 \
	1003,00:0C:4D:00:10:03,id,192.168.1.100,2,3858
jar=$(ls target/jsconfig-*.jar 2>/dev/null | head -n 1)
[ -n "$jar" ] || { mvn -B -q package -DskipTests && jar=$(ls target/jsconfig-*.jar | head -n 1); } || exit 1

app=jsconfig-app
heads=jsconfig-heads
standin=
cleanup() {
	[ -n "$standin" ] && kill "$standin" 2>/dev/null
	ip netns del "$app" 2>/dev/null
	ip netns del "$heads" 2>/dev/null
}
trap cleanup EXIT
ip netns add "$app" && ip netns add "$heads" || exit 1
ip link add jscfg-app netns "$app" type veth peer name jscfg-heads netns "$heads" || exit 1
ip -n "$app" addr add 10.30.127.1/24 brd + dev jscfg-app
ip -n "$heads" addr add 10.30.127.2/24 brd + dev jscfg-heads
ip -n "$app" link set jscfg-app up
ip -n "$heads" link set jscfg-heads up

ip netns exec "$heads" java stubs/ScanheadStandIn.java "$@" &
standin=$!
# The program queries as it starts, so the stand-in must be listening first.
until ip netns exec "$heads" ss -Hlun 'sport = :30127' | grep -q .; do
	kill -0 "$standin" 2>/dev/null || exit 1
	sleep 0.2
done
echo "Scanhead stand-in: PID $standin (kill it to see the no-scanner warning)"
ip netns exec "$app" java -jar "$jar"
