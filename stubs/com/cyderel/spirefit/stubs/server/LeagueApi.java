/*
 * Part of the local stand-in for the app's REST server (which can't be had): leagues, memberships
 * and roles, leaderboards, competitions, invitations, activity feeds, milestones, member profiles
 * with reactions, and the dashboards whose widgets point at these endpoints.
 */
package com.cyderel.spirefit.stubs.server;

import static com.cyderel.spirefit.stubs.server.LocalServer.BASE;
import static com.cyderel.spirefit.stubs.server.LocalServer.blank;
import static com.cyderel.spirefit.stubs.server.LocalServer.fail;
import static com.cyderel.spirefit.stubs.server.LocalServer.invalid;
import static com.cyderel.spirefit.stubs.server.LocalServer.map;
import static com.cyderel.spirefit.stubs.server.LocalServer.num;
import static com.cyderel.spirefit.stubs.server.LocalServer.obj;
import static com.cyderel.spirefit.stubs.server.LocalServer.page;
import static com.cyderel.spirefit.stubs.server.LocalServer.str;

import com.cyderel.spirefit.stubs.server.Data.Account;
import com.cyderel.spirefit.stubs.server.Data.Act;
import com.cyderel.spirefit.stubs.server.Data.Comp;
import com.cyderel.spirefit.stubs.server.Data.Invite;
import com.cyderel.spirefit.stubs.server.Data.League;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class LeagueApi {
	private static final int REACTION_WAIT_SECONDS = 30;
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/** Reaction templates: id, type, emoji, text. */
	private static final Object[][] TEMPLATES = {
			{1, "emoji", "\uD83D\uDC4F", "applauded you"},
			{2, "emoji", "\uD83D\uDD25", "says you're on fire"},
			{3, "emoji", "\uD83D\uDCAA", "sent you some strength"},
			{4, "emoji", "\uD83C\uDFC6", "called you a champion"},
			{5, "emoji", "\uD83D\uDC5F", "challenged you to a walk"},
			{11, "message", "\uD83D\uDE4C", "Great job today!"},
			{12, "message", "\uD83D\uDEB6", "Let's go for a walk!"},
			{13, "message", "\u23F0", "Time to get moving!"},
	};

	private final LocalServer s;

	LeagueApi(LocalServer s) { this.s = s; }

	// ---- roles and views ----

	String role(League l, Account a) {
		if (a == null || !l.members.containsKey(a.id)) return null;
		return l.ownerId == a.id ? "owner" : "member";
	}

	private static int rank(String role) { return "owner".equals(role) ? 2 : "member".equals(role) ? 1 : 0; }

	private boolean can(League l, Account a, String minRole) {
		String r = role(l, a);
		return r != null && rank(r) >= rank(minRole);
	}

	Map<String, Object> leagueJson(League l, Account viewer) {
		String role = role(l, viewer);
		Account owner = s.users.get(l.ownerId);
		return obj("id", l.id, "name", l.name, "slug", l.slug, "step_goal", owner == null ? 5000 : owner.stepGoal, "my_role", role,
				"my_membership", role == null ? null : obj("role", role, "permissions",
						obj("invite", can(l, viewer, l.minInvite), "start_competition", can(l, viewer, l.minStart))),
				"member_count", s.members(l).size(), "pro", owner != null && s.isPro(owner),
				"min_role_to_invite", l.minInvite, "min_role_to_start_competition", l.minStart);
	}

	private static String at(Instant t, Account viewer) { return t == null ? null : StepMath.iso(t.atZone(viewer.zone())); }

	private League league(int id) {
		League l = s.leagues.get(id);
		if (l == null) throw fail(404, "League not found");
		return l;
	}

	League memberLeague(int id, Account a) {
		League l = league(id);
		if (!l.members.containsKey(a.id)) throw fail(403, "You are not a member of this league");
		return l;
	}

	private Map<String, Object> withLeague(LocalServer.Req r, Map<String, Object> m, League l) {
		s.withMe(r, m);
		if (r.includes("league")) m.put("league", leagueJson(l, r.me()));
		return m;
	}

	private List<League> leaguesOf(Account a) {
		List<League> out = new ArrayList<>();
		for (League l : s.leagues.values()) if (l.members.containsKey(a.id)) out.add(l);
		out.sort(Comparator.comparing(l -> l.members.get(a.id)));
		return out;
	}

	private void checkLimit(Account a) {
		if (s.leagueCount(a) < s.leagueLimit(a)) return;
		throw fail(400, s.isPro(a) ? "You can only be a member of " + LocalServer.PRO_LEAGUES + " leagues."
				: "You are already in " + LocalServer.FREE_LEAGUES + " free leagues. Upgrade to Pro to join more.");
	}

	private void act(String body, String emoji, Integer sender, League l, Integer recipient, Integer hiddenFrom) {
		Act x = new Act();
		x.id = s.newId();
		x.body = body;
		x.emoji = emoji;
		x.senderId = sender;
		x.leagueId = l == null ? null : l.id;
		x.leagueName = l == null ? null : l.name;
		x.recipientId = recipient;
		x.hiddenFrom = hiddenFrom;
		s.acts.add(x);
	}

	// ---- membership changes ----

	private void join(League l, Account a) {
		l.members.put(a.id, Instant.now());
		act(a.name + " joined " + l.name, "\uD83D\uDC4B", a.id, l, null, a.id);
		Comp c = current(l);
		if (c != null && c.open) (c.team1.size() <= c.team2.size() ? c.team1 : c.team2).add(a.id);
	}

	void leave(League l, int uid) {
		l.members.remove(uid);
		if (l.members.isEmpty()) deleteLeague(l);
		else if (l.ownerId == uid) l.ownerId = l.members.keySet().iterator().next();
	}

	private void deleteLeague(League l) {
		s.leagues.remove(l.id);
		s.comps.values().removeIf(c -> c.leagueId == l.id);
		for (Invite i : s.invites.values()) if (i.leagueId == l.id) i.state = "revoked";
	}

	// ---- competitions ----

	private Comp current(League l) {
		for (Comp c : s.comps.values()) if (c.leagueId == l.id && !c.archived) return c;
		return null;
	}

	/** Archives competitions whose end time has passed (run before every request). */
	void sweep() {
		Instant now = Instant.now();
		for (Comp c : s.comps.values()) if (!c.archived && !c.end.isAfter(now)) archive(c, null);
	}

	private int teamSteps(Comp c, int n) {
		int sum = 0;
		for (Integer id : c.team(n)) sum += StepMath.sum(s.users.get(id), c.start, c.end);
		return sum;
	}

	private void archive(Comp c, Account by) {
		c.archived = true;
		if (c.end.isAfter(Instant.now())) c.end = Instant.now();
		if (c.endAnnounced) return;
		c.endAnnounced = true;
		League l = s.leagues.get(c.leagueId);
		int t1 = teamSteps(c, 1), t2 = teamSteps(c, 2);
		String body = t1 == t2 ? "The competition in " + l.name + " ended in a tie"
				: (t1 > t2 ? "Team One" : "Team Two") + " won the competition in " + l.name + String.format(Locale.US, " (%,d to %,d steps)", Math.max(t1, t2), Math.min(t1, t2));
		act(body, "\uD83C\uDFC6", by != null ? by.id : c.starterId, l, null, null);
	}

	Map<String, Object> compJson(Comp c, Account viewer) {
		League l = s.leagues.get(c.leagueId);
		List<Object> teams = new ArrayList<>();
		int[] steps = {teamSteps(c, 1), teamSteps(c, 2)};
		for (int n = 1; n <= 2; n++)
			teams.add(obj("id", c.id * 10 + n, "team_number", n, "name", n == 1 ? "Team One" : "Team Two", "steps", steps[n - 1],
					"avatar_uri", null, "my_role", c.team(n).contains(viewer.id) ? "member" : null,
					"member_count", c.team(n).size()));
		return obj("id", c.id, "start_time", at(c.start, viewer), "end_time", at(c.end, viewer), "state", c.archived ? "archived" : "active",
				"league", leagueJson(l, viewer), "league_id", l.id, "league_name", l.name, "teams", teams,
				"winner", steps[0] == steps[1] ? null : steps[0] > steps[1] ? 1 : 2,
				"next_competition_can_start_at", c.archived ? null : at(c.end, viewer),
				"uri", BASE + "leagues/" + l.id + "/competitions/" + c.id, "open", c.open);
	}

	private Comp comp(League l, int id) {
		Comp c = s.comps.get(id);
		if (c == null || c.leagueId != l.id) throw fail(404, "Competition not found");
		return c;
	}

	private List<Object> compsJson(List<Comp> list, Account viewer) {
		List<Object> out = new ArrayList<>();
		for (Comp c : list) out.add(compJson(c, viewer));
		return out;
	}

	private static final Comparator<Comp> NEWEST_ACTIVE_FIRST =
			Comparator.comparing((Comp c) -> c.archived).thenComparing((Comp c) -> c.start, Comparator.reverseOrder());

	// ---- invitations ----

	private boolean redeemable(Invite i) {
		return ("pending".equals(i.state) || "open".equals(i.state)) && i.expires.isAfter(Instant.now())
				&& (i.maxRedemptions == null || i.redemptions < i.maxRedemptions) && s.leagues.containsKey(i.leagueId);
	}

	private Map<String, Object> inviteJson(Invite i, Account viewer) {
		League l = s.leagues.get(i.leagueId);
		Account sender = s.users.get(i.senderId);
		return obj("token", i.token, "email", i.email, "state", i.state, "max_redemptions", i.maxRedemptions,
				"redemptions_count", i.redemptions, "redeemable", redeemable(i), "share_url", BASE + "i/" + i.leagueId + "/" + i.token,
				"expires_at", at(i.expires, viewer), "created_at", at(i.created, viewer),
				"sender", sender == null ? null : s.publicUser(sender), "league", l == null ? obj("id", i.leagueId) : leagueJson(l, viewer));
	}

	private Invite invite(String token) {
		Invite i = s.invites.get(token);
		if (i == null) throw fail(404, "Invitation not found");
		return i;
	}

	// ---- activities, milestones, profiles ----

	private boolean visible(Act x, Account a) {
		if (x.hiddenFrom != null && x.hiddenFrom == a.id) return false;
		if (x.recipientId != null) return x.recipientId == a.id;
		League l = x.leagueId == null ? null : s.leagues.get(x.leagueId);
		return l != null && l.members.containsKey(a.id);
	}

	private List<Act> feed(Account a, Integer leagueId) {
		List<Act> out = new ArrayList<>();
		for (int i = s.acts.size() - 1; i >= 0; i--) {
			Act x = s.acts.get(i);
			if (visible(x, a) && (leagueId == null || (leagueId.equals(x.leagueId) && x.recipientId == null))) out.add(x);
		}
		return out;
	}

	int unread(Account a) {
		int n = 0;
		for (Act x : feed(a, null)) if (a.lastRead == null || x.created.isAfter(a.lastRead)) n++;
		return n;
	}

	private List<Object> actsJson(List<Act> list, Account viewer) {
		List<Object> out = new ArrayList<>();
		for (Act x : list) {
			Account sender = x.senderId == null ? null : s.users.get(x.senderId);
			Map<String, Object> pu = sender == null ? null : s.publicUser(sender);
			out.add(obj("id", x.id, "created_at", at(x.created, viewer), "body", x.body, "emoji", x.emoji,
					"api_uri", pu == null ? null : pu.get("api_uri"),
					"sender", obj("name", sender == null ? x.leagueName : sender.name, "avatar_url", pu == null ? null : pu.get("avatar_url")),
					"league", x.leagueId == null ? null : obj("id", x.leagueId, "name", x.leagueName)));
		}
		return out;
	}

	private boolean sharesLeague(Account a, Account b) {
		if (a.id == b.id) return true;
		for (League l : s.leagues.values()) if (l.members.containsKey(a.id) && l.members.containsKey(b.id)) return true;
		return false;
	}

	private Account member(Account viewer, int id) {
		Account t = s.users.get(id);
		if (t == null || !sharesLeague(viewer, t)) throw fail(404, "Member not found");
		return t;
	}

	private int waitSeconds(Account from, Account to) {
		Instant last = from.lastInteraction.get(to.id);
		if (last == null) return 0;
		return (int) Math.max(0, REACTION_WAIT_SECONDS - Duration.between(last, Instant.now()).getSeconds());
	}

	private static Object[] template(Integer id) {
		for (Object[] t : TEMPLATES) if (id != null && t[0].equals(id)) return t;
		return null;
	}

	private static String steps(int n) { return String.format(Locale.US, "%,d", n); }

	private int[] winLoss(Account a, Integer leagueId) {
		int w = 0, lo = 0;
		for (Comp c : s.comps.values()) {
			if (!c.archived || (leagueId != null && c.leagueId != leagueId)) continue;
			int mine = c.team1.contains(a.id) ? 1 : c.team2.contains(a.id) ? 2 : 0;
			int t1 = teamSteps(c, 1), t2 = teamSteps(c, 2);
			if (mine == 0 || t1 == t2) continue;
			if ((t1 > t2) == (mine == 1)) w++; else lo++;
		}
		return new int[]{w, lo};
	}

	private int average(Account a, int days) {
		LocalDate t = StepMath.today(a);
		long sum = 0;
		for (int i = 0; i < days; i++) sum += StepMath.day(a, t.minusDays(i));
		return (int) (sum / days);
	}

	private List<Object> myMilestones(Account a) {
		List<Object> out = new ArrayList<>();
		TreeMap<LocalDate, Integer> daily = StepMath.daily(a);
		Map.Entry<LocalDate, Integer> best = null;
		for (Map.Entry<LocalDate, Integer> e : daily.entrySet()) if (best == null || e.getValue() > best.getValue()) best = e;
		if (best != null)
			out.add(milestone("best_over_time", "Best day", StepMath.fmt(best.getKey(), "MMM d, yyyy"), null, steps(best.getValue())));
		int avg = average(a, 30);
		if (avg > 0) out.add(milestone("avg", "Daily average", "Last 30 days", null, steps(avg)));
		int[] wl = winLoss(a, null);
		if (wl[0] + wl[1] > 0) out.add(milestone("win_loss", "Competitions won - lost", null, null, wl[0] + " - " + wl[1]));
		int streak = StepMath.longestStreak(a);
		if (streak > 0) out.add(milestone("streak", "Longest streak", "Days at your step goal", null, streak + (streak == 1 ? " day" : " days")));
		return out;
	}

	private List<Object> leagueMilestones(League l) {
		List<Object> out = new ArrayList<>();
		Account bestDay = null, bestAvg = null, mostWins = null, bestStreak = null;
		LocalDate bestDate = null;
		int bd = 0, ba = 0, mw = 0, bs = 0;
		for (Account m : s.members(l)) {
			for (Map.Entry<LocalDate, Integer> e : StepMath.daily(m).entrySet())
				if (e.getValue() > bd) { bd = e.getValue(); bestDay = m; bestDate = e.getKey(); }
			int avg = average(m, 7), wins = winLoss(m, l.id)[0], streak = (Integer) StepMath.streak(m).get("total_days");
			if (avg > ba) { ba = avg; bestAvg = m; }
			if (wins > mw) { mw = wins; mostWins = m; }
			if (streak > bs) { bs = streak; bestStreak = m; }
		}
		if (bestDay != null) out.add(milestone("best_over_time", "Best day: " + StepMath.fmt(bestDate, "MMM d, yyyy"), bestDay.name, profileUri(bestDay), steps(bd)));
		if (bestAvg != null) out.add(milestone("avg", "Best daily average this week", bestAvg.name, profileUri(bestAvg), steps(ba)));
		if (mostWins != null) out.add(milestone("win_loss", "Most competition wins", mostWins.name, profileUri(mostWins), String.valueOf(mw)));
		if (bestStreak != null) out.add(milestone("streak", "Longest current streak", bestStreak.name, profileUri(bestStreak), bs + (bs == 1 ? " day" : " days")));
		return out;
	}

	private static String profileUri(Account a) { return BASE + "users/" + a.id + "/profile"; }

	private static Map<String, Object> milestone(String type, String primary, String secondary, String api, String value) {
		return obj("type", type, "primary_label", primary, "secondary_label", secondary, "api_uri", api, "value", value);
	}

	// ---- dashboards ----

	private static Map<String, Object> widget(String type, String label, String path, List<Object> res) {
		return obj("widget_type", type, "label", label, "version", 1, "api_uri", BASE + path, "resources", res == null ? new ArrayList<>() : res);
	}

	List<Object> dashboards(Account a) {
		List<Object> out = new ArrayList<>();
		List<League> mine = leaguesOf(a);
		List<Object> w = new ArrayList<>();
		w.add(widget("stats", "Steps", "me/stats", null));
		if (!mine.isEmpty()) w.add(widget("competitions", "Competitions", "me/competitions", null));
		w.add(widget("activities", "Activity", "me/activities?per_page=1&mark_read=false", null));
		w.add(widget("milestones", "Milestones", "me/milestones", null));
		out.add(obj("dashboard_type", "me", "label", "For Me", "slug", "me", "widgets", w));
		for (League l : mine) {
			List<Object> res = new ArrayList<>(List.of(obj("resource_type", "league", "id", l.id, "uri", BASE + "leagues/" + l.id)));
			String p = "leagues/" + l.id + "/";
			out.add(obj("dashboard_type", "league", "label", l.name, "slug", l.slug, "widgets", List.of(
					widget("competition", "Competition", p + "current_competition", res),
					widget("leaderboards", "Leaderboards", p + "leaderboards", res),
					widget("members", "Members", p + "members", res),
					widget("activities", "Activity", p + "activities?per_page=1", res),
					widget("competitions", "Competitions", p + "competitions", res),
					widget("milestones", "Milestones", p + "milestones", res))));
		}
		return out;
	}

	Map<String, Object> dailySummaryLeague(League l, Account a) {
		Comp c = current(l);
		return obj("name", l.name, "today_leaderboard", StepMath.board(s, l, a, "day", StepMath.today(a)),
				"competition", c == null ? null : compJson(c, a));
	}

	// ---- routes ----

	void routes() {
		s.on("POST", "leagues", r -> {
			Account a = r.me();
			Map<String, Object> b = r.body();
			String name = str(b, "league_name") != null ? str(b, "league_name") : str(map(b, "league"), "name");
			if (blank(name)) throw fail(400, "The league name can't be blank");
			checkLimit(a);
			League l = new League();
			l.id = s.newId();
			l.name = name.trim();
			String slug = l.name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
			l.slug = (slug.isEmpty() ? "league" : slug) + "-" + l.id;
			l.ownerId = a.id;
			l.members.put(a.id, Instant.now());
			s.leagues.put(l.id, l);
			return obj("league", leagueJson(l, a));
		});
		s.on("GET", "me/leagues", r -> {
			Account a = r.me();
			List<Object> out = new ArrayList<>();
			for (League l : page(leaguesOf(a), r, 100)) out.add(leagueJson(l, a));
			return s.withMe(r, obj("leagues", out));
		});
		s.on("GET", "leagues/*", r -> obj("league", leagueJson(memberLeague(r.arg(0), r.me()), r.me())));
		s.on("PUT", "leagues/*", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			if (l.ownerId != a.id) throw fail(403, "Only the league owner can change the league");
			Map<String, Object> b = r.body();
			String name = str(b, "league_name"), inv = str(b, "min_role_to_invite"), start = str(b, "min_role_to_start_competition");
			if (name != null && blank(name)) throw fail(400, "The league name can't be blank");
			for (String v : new String[]{inv, start})
				if (v != null && rank(v) == 0) throw fail(400, "A minimum role must be \"member\" or \"owner\"");
			if (name != null) l.name = name.trim();
			if (inv != null) l.minInvite = inv;
			if (start != null) l.minStart = start;
			return obj("league", leagueJson(l, a));
		});
		s.on("DELETE", "leagues/*", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			if (l.ownerId != a.id) throw fail(403, "Only the league owner can delete the league");
			Map<String, Object> json = leagueJson(l, a);
			deleteLeague(l);
			return obj("league", json);
		});

		s.on("GET", "leagues/*/members", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			List<Account> ms = s.members(l);
			ms.sort(Comparator.comparing((Account m) -> m.id != l.ownerId));
			List<Object> out = new ArrayList<>();
			for (Account m : page(ms, r, 20)) {
				Map<String, Object> u = s.publicUser(m);
				u.put("role", role(l, m));
				out.add(u);
			}
			return withLeague(r, obj("members", out), l);
		});
		s.on("PUT", "leagues/*/members/*", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			int uid = r.arg(1);
			Account t = s.users.get(uid);
			if (t == null || !l.members.containsKey(uid)) throw fail(404, "Member not found");
			Map<String, Object> b = map(r.body(), "member") != null ? map(r.body(), "member") : r.body();
			if (!"resigned".equals(str(b, "role"))) throw fail(400, "Unsupported role " + str(b, "role"));
			if (uid != a.id && l.ownerId != a.id) throw fail(403, "Only the league owner can remove other members");
			leave(l, uid);
			Map<String, Object> u = s.publicUser(t);
			u.put("role", "resigned");
			return obj("member", u);
		});

		s.on("GET", "leagues/*/leaderboards", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			LocalDate ref = StepMath.parseDate(r.q("ref_date"), StepMath.today(a));
			Map<String, Object> boards = obj();
			for (String type : StepMath.FRAMES) boards.put(type, StepMath.board(s, l, a, type, ref));
			return withLeague(r, obj("leaderboards", boards), l);
		});

		s.on("GET", "leagues/*/current_competition", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			Comp c = current(l);
			return withLeague(r, obj("competition", c == null ? null : compJson(c, a)), l);
		});
		s.on("GET", "leagues/*/competitions", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			List<Comp> list = new ArrayList<>();
			for (Comp c : s.comps.values()) if (c.leagueId == l.id) list.add(c);
			list.sort(NEWEST_ACTIVE_FIRST);
			return withLeague(r, obj("competitions", compsJson(page(list, r, 20), a)), l);
		});
		s.on("GET", "me/competitions", r -> {
			Account a = r.me();
			List<Comp> list = new ArrayList<>();
			for (Comp c : s.comps.values()) if (s.leagues.get(c.leagueId).members.containsKey(a.id)) list.add(c);
			list.sort(NEWEST_ACTIVE_FIRST);
			return s.withMe(r, obj("competitions", compsJson(page(list, r, 10), a)));
		});
		s.on("POST", "leagues/*/competitions", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			if (!can(l, a, l.minStart)) throw fail(403, "Only the league owner can start competitions");
			List<Account> ms = s.members(l);
			if (ms.size() < 2) throw fail(400, "A competition needs at least two league members");
			if (current(l) != null) throw fail(400, "A competition is already running in this league");
			Map<String, Object> b = map(r.body(), "competition") != null ? map(r.body(), "competition") : r.body();
			String endS = str(b, "end_time") != null ? str(b, "end_time") : str(b, "end_date");
			Instant end = StepMath.parseTime(endS, a.zone()), now = Instant.now();
			if (end == null) throw fail(400, "A competition needs an end_time");
			if (!end.isAfter(now)) throw fail(400, "The end time must be in the future");
			Comp c = new Comp();
			c.id = s.newId();
			c.leagueId = l.id;
			c.starterId = a.id;
			c.start = now;
			c.end = end;
			c.open = Boolean.TRUE.equals(b.get("open"));
			Instant weekAgo = now.minus(Duration.ofDays(7));
			ms.sort(Comparator.comparing((Account m) -> -StepMath.sum(m, weekAgo, now)).thenComparing(m -> m.id));
			for (int i = 0; i < ms.size(); i++) (i % 4 == 0 || i % 4 == 3 ? c.team1 : c.team2).add(ms.get(i).id);
			s.comps.put(c.id, c);
			act(a.name + " started a competition in " + l.name, "\uD83C\uDFC1", a.id, l, null, a.id);
			return withLeague(r, obj("competition", compJson(c, a)), l);
		});
		s.on("GET", "leagues/*/competitions/*", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			return withLeague(r, obj("competition", compJson(comp(l, r.arg(1)), a)), l);
		});
		s.on("PUT", "leagues/*/competitions/*", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			Comp c = comp(l, r.arg(1));
			Map<String, Object> b = map(r.body(), "competition") != null ? map(r.body(), "competition") : r.body();
			String state = str(b, "state");
			if (state != null && !state.equals("archived") && !state.equals("active")) throw fail(400, "Unknown competition state " + state);
			if ("archived".equals(state) && !c.archived) {
				if (!can(l, a, l.minStart) && c.starterId != a.id) throw fail(403, "Only the league owner can end competitions");
				archive(c, a);
			}
			return withLeague(r, obj("competition", compJson(c, a)), l);
		});
		s.on("GET", "leagues/*/competitions/*/teams/*/members", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			Comp c = comp(l, r.arg(1));
			int n = r.arg(2);
			if (n != 1 && n != 2) throw fail(404, "Team not found");
			List<Account> team = new ArrayList<>();
			for (Integer id : c.team(n)) if (s.users.containsKey(id)) team.add(s.users.get(id));
			return obj("competition_members", page(StepMath.ranking(s, team, c.start, c.end), r, 20));
		});

		s.on("POST", "leagues/*/invitations", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			if (!can(l, a, l.minInvite)) throw fail(403, "Only the league owner can invite people");
			Map<String, Object> b = map(r.body(), "invitation") != null ? map(r.body(), "invitation") : r.body();
			String email = blank(str(b, "email")) ? null : str(b, "email").trim();
			if (email == null)
				for (Invite i : s.invites.values())
					if (i.leagueId == l.id && i.senderId == a.id && i.email == null && redeemable(i)) return obj("invitation", inviteJson(i, a));
			if (email != null) {
				if (!EMAIL.matcher(email).matches()) throw invalid("email", "is invalid");
				Account x = s.byEmail(email);
				if (x != null && l.members.containsKey(x.id)) throw invalid("email", "belongs to a member of this league already");
			}
			Invite i = new Invite();
			i.token = LocalServer.randomToken(10);
			i.leagueId = l.id;
			i.senderId = a.id;
			i.email = email;
			i.state = email == null ? "open" : "pending";
			i.maxRedemptions = email == null ? null : 1;
			i.expires = i.created.plus(Duration.ofDays(email == null ? 30 : 14));
			s.invites.put(i.token, i);
			if (email != null) s.mail(email, a.name + " invited you to join " + l.name, BASE + "i/" + l.id + "/" + i.token);
			return obj("invitation", inviteJson(i, a));
		});
		s.on("GET", "me/invitations/*", r -> {
			Account a = r.me();
			String dir = r.args.get(0), state = r.q("state");
			if (!dir.equals("received") && !dir.equals("sent")) throw fail(404, "Use received or sent");
			Integer lid = r.q("league_id") == null ? null : LocalServer.intOr(r.q("league_id"), -1);
			List<Invite> list = new ArrayList<>();
			for (Invite i : s.invites.values()) {
				boolean mine = dir.equals("sent") ? i.senderId == a.id : i.email != null && i.email.equalsIgnoreCase(a.email);
				if (mine && (state == null || state.equals(i.state)) && (lid == null || lid == i.leagueId)) list.add(i);
			}
			List<Object> out = new ArrayList<>();
			for (Invite i : page(LocalServer.reversed(list), r, 100)) out.add(inviteJson(i, a));
			return s.withMe(r, obj("invitations", out));
		});
		s.on("GET", "leagues/*/invitations/*", r -> obj("invitation", inviteJson(invite(r.args.get(1)), r.me())));
		s.on("PUT", "leagues/*/invitations/*", r -> {
			Account a = r.me();
			Invite i = invite(r.args.get(1));
			String resp = r.q("my_response") != null ? r.q("my_response") : str(r.body(), "my_response");
			if ("accept".equals(resp)) {
				if (!redeemable(i)) throw fail(400, "This invitation is no longer valid");
				League l = s.leagues.get(i.leagueId);
				if (l.members.containsKey(a.id)) throw fail(400, "You are already a member of " + l.name);
				checkLimit(a);
				join(l, a);
				i.redemptions++;
				if (i.email != null) i.state = "accepted";
			} else if ("decline".equals(resp)) {
				if ("pending".equals(i.state)) i.state = "rejected";
			} else throw fail(400, "my_response must be accept or decline");
			return obj("invitation", inviteJson(i, a));
		});
		s.on("DELETE", "leagues/*/invitations/*", r -> {
			Account a = r.me();
			Invite i = invite(r.args.get(1));
			League l = s.leagues.get(i.leagueId);
			if (i.senderId != a.id && (l == null || l.ownerId != a.id)) throw fail(403, "Only the sender or the league owner can revoke an invitation");
			i.state = "revoked";
			return obj("invitation", inviteJson(i, a));
		});

		s.on("GET", "me/activities", r -> {
			Account a = r.me();
			List<Object> out = actsJson(page(feed(a, null), r, 20), a);
			if (LocalServer.intOr(r.q("page"), 1) == 1 && !"false".equals(r.q("mark_read"))) a.lastRead = Instant.now();
			return s.withMe(r, obj("activities", out));
		});
		s.on("GET", "leagues/*/activities", r -> {
			Account a = r.me();
			League l = memberLeague(r.arg(0), a);
			return withLeague(r, obj("activities", actsJson(page(feed(a, l.id), r, 20), a)), l);
		});
		s.on("GET", "me/milestones", r -> s.withMe(r, obj("milestones", myMilestones(r.me()))));
		s.on("GET", "leagues/*/milestones", r -> {
			League l = memberLeague(r.arg(0), r.me());
			return withLeague(r, obj("milestones", leagueMilestones(l)), l);
		});

		s.on("GET", "users/*/profile", r -> {
			Account a = r.me();
			Account t = member(a, r.arg(0));
			LocalDate today = StepMath.today(t);
			List<Integer> week = new ArrayList<>();
			for (int i = 6; i >= 0; i--) week.add(StepMath.day(t, today.minusDays(i)));
			int streak = (Integer) StepMath.streak(t).get("total_days");
			List<Object> stats = List.of(obj("label", "TODAY", "type", "point", "value", steps(StepMath.day(t, today)), "values", null),
					obj("label", "THIS WEEK", "type", "chart", "value", steps(week.stream().mapToInt(Integer::intValue).sum()), "values", week),
					obj("label", "STREAK", "type", "point", "value", streak + (streak == 1 ? " day" : " days"), "values", null));
			Map<String, Object> inter = null;
			if (t.id != a.id && t.allowInteractions) {
				List<Object> emojis = new ArrayList<>(), reactions = new ArrayList<>();
				for (Object[] tp : TEMPLATES)
					(tp[1].equals("emoji") ? emojis : reactions).add(obj("emoji", tp[2], "type", tp[1], "template_id", tp[0], "body", tp[3]));
				int wait = waitSeconds(a, t);
				inter = obj("seconds_until_next_interaction", wait > 0 ? wait : null, "api_uri", BASE + "users/" + t.id + "/interactions",
						"emojis", emojis, "reactions", reactions);
			}
			return s.withMe(r, obj("profile", obj("member", s.publicUser(t), "stats", stats, "interactions", inter)));
		});
		s.on("POST", "users/*/interactions", r -> {
			Account a = r.me();
			Account t = member(a, r.arg(0));
			if (t.id == a.id) throw fail(400, "You can't react to yourself");
			if (!t.allowInteractions) throw fail(400, t.name + " has turned reactions off");
			Map<String, Object> b = map(r.body(), "interaction") != null ? map(r.body(), "interaction") : r.body();
			Object[] tp = template(num(b, "template_id"));
			if (tp == null) throw fail(400, "Unknown reaction");
			int wait = waitSeconds(a, t);
			if (wait > 0) throw fail(400, "You can react to " + t.name + " again in " + wait + " seconds");
			a.lastInteraction.put(t.id, Instant.now());
			String body = tp[1].equals("emoji") ? a.name + " " + tp[3] : a.name + ": " + tp[3];
			act(body, (String) tp[2], a.id, null, t.id, null);
			int id = s.acts.get(s.acts.size() - 1).id;
			return obj("interaction", obj("id", id, "body", body, "emoji", tp[2], "context", "profile", "interactionContext", "profile", "type", tp[1]));
		});
	}
}
