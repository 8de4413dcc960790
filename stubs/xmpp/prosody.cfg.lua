-- Stand-in for the app's XMPP chat server: Debian's prosody, run as a plain process by
-- stubs/xmpp/start.sh. Domain simasc, group chats at conference.simasc, legacy jabber:iq:auth
-- login without TLS on this machine only, in-band registration through which the stand-in
-- backend gives each new citizen an account, and rooms that open unlocked. mod_muc_created_last
-- (beside this file; start.sh sets MELDETEC_XMPP_DIR to this folder) lets the app's XMPP library
-- see the rooms it creates as created.

run_as_root = true
data_path = "/tmp/meldetec-prosody"
certificates = "/tmp/meldetec-prosody"
log = { { levels = { min = "info" }, to = "console" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

plugin_paths = { ENV_MELDETEC_XMPP_DIR }
modules_enabled = { "roster", "disco", "ping", "legacyauth", "register", "muc_created_last" }
modules_disabled = { "s2s", "tls", "offline" }

authentication = "internal_plain"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

VirtualHost "simasc"

Component "conference.simasc" "muc"
	muc_room_locking = false
