-- Part of the stand-in XMPP server (stubs/xmpp). Smack 3, the app's XMPP library, keeps only the
-- last <status/> of a group chat presence, and prosody puts "201" (room created) before "110"
-- (this is you): move 201 to the end so that the app sees the room it creates as created.
local xmlns_muc_user = "http://jabber.org/protocol/muc#user";

module:hook("presence/full", function (event)
	local x = event.stanza:get_child("x", xmlns_muc_user);
	local created = false;
	if x then
		x:maptags(function (tag)
			if tag.name == "status" and tag.attr.code == "201" then
				created = true;
				return nil;
			end
			return tag;
		end);
		if created then
			x:tag("status", { code = "201" }):up();
		end
	end
end, 1000);
