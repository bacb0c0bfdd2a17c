#!/bin/bash
# Stand-in for the Jabber, Google Talk and Facebook chat servers: starts Debian's prosody on
# 127.0.0.1:5222 with stubs/prosody/prosody.cfg.lua, its data in a new temporary folder, and
# registers the test accounts alice, bob, carol, dave, erin and frank (password "secret") on jabber.org, gmail.com and
# chat.facebook.com. Needs the Debian packages prosody and prosody-modules.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d /tmp/prosody.XXXXXX)
mkdir -p "$dir/data" "$dir/certs"
# global settings must come before the first VirtualHost line
{ echo "data_path = \"$dir/data\""; cat "$here/prosody.cfg.lua"; } > "$dir/prosody.cfg.lua"
# the accounts go into the data folder before the server reads it
for host in jabber.org gmail.com chat.facebook.com; do
	for user in alice bob carol dave erin frank; do
		prosodyctl --config "$dir/prosody.cfg.lua" register "$user" "$host" secret
	done
done
nohup prosody -F --config "$dir/prosody.cfg.lua" > "$dir/prosody.log" 2>&1 &
echo $! > "$dir/prosody.pid"
for i in $(seq 1 100); do
	if (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody started (pid $(cat "$dir/prosody.pid"), log $dir/prosody.log)"
		exit 0
	fi
	sleep 0.1
done
echo "prosody did not start; see $dir/prosody.log" >&2
cat "$dir/prosody.log" >&2
exit 1
