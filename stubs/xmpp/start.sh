#!/bin/bash
# Starts the stand-in XMPP server (Debian's prosody, stubs/xmpp/prosody.cfg.lua) in the
# background, writes its pid to /tmp/meldetec-prosody/prosody.pid and waits until port 5222 answers.
# Stop it with: kill "$(cat /tmp/meldetec-prosody/prosody.pid)"
dir=/tmp/meldetec-prosody
export MELDETEC_XMPP_DIR="$(cd "$(dirname "$0")" && pwd)"
cfg="$MELDETEC_XMPP_DIR/prosody.cfg.lua"
mkdir -p "$dir"
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "port 5222 already answers"; exit 0; fi
prosody -F --config "$cfg" > "$dir/prosody.log" 2>&1 &
echo $! > "$dir/prosody.pid"
for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
	sleep 0.2
done
echo "prosody did not open port 5222, see $dir/prosody.log" >&2
exit 1
