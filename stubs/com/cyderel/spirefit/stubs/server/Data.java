/*
 * Part of the local stand-in for the app's REST server (which can't be had): the in-memory records
 * it keeps (accounts with their hourly steps, leagues, competitions, invitations, activities).
 */
package com.cyderel.spirefit.stubs.server;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Data {
	private Data() {}

	static final class Account {
		int id;
		String name, email, pendingEmail, password, timezone = "UTC", avatarToken;
		int stepGoal = 5000;
		boolean pushMetGoal = true, pushCompStarted = true, pushCompEnded = true, pushComp = true,
				pushInteractions = true, pushMagic = true, allowInteractions = true;
		Instant created = Instant.now(), lastRead;
		/** Hourly step records: start of the hour (epoch seconds) to steps. */
		final TreeMap<Long, Integer> hours = new TreeMap<>();
		final Set<String> devices = new LinkedHashSet<>();
		/** Last reaction sent by this account, per receiving member id. */
		final Map<Integer, Instant> lastInteraction = new HashMap<>();
		Sub sub;

		ZoneId zone() {
			try {
				return ZoneId.of(timezone);
			} catch (DateTimeException | NullPointerException e) {
				return ZoneOffset.UTC;
			}
		}
	}

	/** What the app reported about a store subscription, and whether the host verified its token. */
	static final class Sub {
		String platform, state, product, token;
		boolean verified;
		Instant purchased, expires, canceled;
	}

	static final class League {
		int id, ownerId;
		String name, slug, minInvite = "member", minStart = "member";
		Instant created = Instant.now();
		/** Member ids in joining order, with the time they joined. */
		final Map<Integer, Instant> members = new LinkedHashMap<>();
	}

	static final class Comp {
		int id, leagueId, starterId;
		Instant start, end;
		boolean archived, open, endAnnounced;
		final List<Integer> team1 = new ArrayList<>(), team2 = new ArrayList<>();

		List<Integer> team(int n) { return n == 1 ? team1 : team2; }
	}

	static final class Invite {
		String token, email, state;
		int leagueId, senderId, redemptions;
		Integer maxRedemptions;
		Instant created = Instant.now(), expires;
	}

	static final class Act {
		int id;
		Instant created = Instant.now();
		String body, emoji, leagueName;
		Integer senderId, leagueId, recipientId, hiddenFrom;
	}

	static final class Magic {
		int uid;
		String kind;
		Instant expires;
	}
}
