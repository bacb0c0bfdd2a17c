-- Stand-in for the Jabber, Google Talk and Facebook chat servers: Debian's prosody on loopback.
-- stubs/prosody/start.sh copies this file into a temporary folder, adds data_path there and starts it.
-- stubs/hosts points talk.google.com, chat.facebook.com, jabber.org and the conference hosts at 127.0.0.1.

run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"privacy_lists"; -- XEP-0016, from Debian's prosody-modules: block, unblock and invisible
	"ping";
}
modules_disabled = { "s2s"; "tls" }

-- The program authenticates with SASL PLAIN on a plain TCP stream.
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
storage = "internal"

log = { debug = "*console" }

VirtualHost "jabber.org"
VirtualHost "gmail.com"
VirtualHost "chat.facebook.com"

Component "conference.jabber.org" "muc"
	restrict_room_creation = false
Component "groupchat.google.com" "muc"
	restrict_room_creation = false
