/*
 * Part of the local stand-in for the app's REST server (which can't be had): step arithmetic on the
 * hourly records the app uploads - daily totals in the user's time zone, stats frames, history,
 * streaks and league leaderboards.
 */
package com.cyderel.spirefit.stubs.server;

import static com.cyderel.spirefit.stubs.server.LocalServer.obj;
import static com.cyderel.spirefit.stubs.server.LocalServer.uri;

import com.cyderel.spirefit.stubs.server.Data.Account;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class StepMath {
	private StepMath() {}

	static final List<String> FRAMES = List.of("day", "week", "month", "year");
	private static final List<String> UNITS = List.of("hour", "day", "week", "month", "year");
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	static String iso(ZonedDateTime t) { return t == null ? null : ISO.format(t); }

	static String iso(Instant t) { return t == null ? null : ISO.format(t.atZone(ZoneOffset.UTC)); }

	static String fmt(Object o, String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.US).format((java.time.temporal.TemporalAccessor) o);
	}

	/** Parses an ISO date-time with or without offset (local ones in zone z), or a plain date; null if none fits. */
	static Instant parseTime(String s, ZoneId z) {
		if (s == null) return null;
		try { return OffsetDateTime.parse(s).toInstant(); } catch (DateTimeParseException ignored) { }
		try { return LocalDateTime.parse(s).atZone(z).toInstant(); } catch (DateTimeParseException ignored) { }
		try { return LocalDate.parse(s).atStartOfDay(z).toInstant(); } catch (DateTimeParseException ignored) { }
		return null;
	}

	static LocalDate parseDate(String s, LocalDate def) {
		if (s == null || s.isEmpty()) return def;
		try {
			return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
		} catch (DateTimeParseException e) {
			throw LocalServer.fail(400, "ref_date must look like YYYY-MM-DD");
		}
	}

	/** Steps of the hourly records overlapping [from, to). */
	static int sum(Account a, Instant from, Instant to) {
		if (a == null) return 0;
		int s = 0;
		for (int v : a.hours.subMap(from.getEpochSecond() - 3599, true, to.getEpochSecond(), false).values()) s += v;
		return s;
	}

	static int day(Account a, LocalDate d) {
		ZoneId z = a.zone();
		return sum(a, d.atStartOfDay(z).toInstant(), d.plusDays(1).atStartOfDay(z).toInstant());
	}

	static LocalDate today(Account a) { return LocalDate.now(a.zone()); }

	static TreeMap<LocalDate, Integer> daily(Account a) {
		TreeMap<LocalDate, Integer> m = new TreeMap<>();
		ZoneId z = a.zone();
		a.hours.forEach((k, v) -> m.merge(Instant.ofEpochSecond(k).atZone(z).toLocalDate(), v, Integer::sum));
		return m;
	}

	/** Consecutive days up to today (or yesterday when today's goal isn't met yet) at or above the goal. */
	static Map<String, Object> streak(Account a) {
		LocalDate t = today(a);
		LocalDate end = day(a, t) >= a.stepGoal ? t : t.minusDays(1), d = end;
		int n = 0;
		while (n < 3700 && day(a, d) >= a.stepGoal) { n++; d = d.minusDays(1); }
		if (n == 0) return obj("start_date", null, "end_date", null, "total_days", 0);
		return obj("start_date", d.plusDays(1).toString(), "end_date", end.toString(), "total_days", n);
	}

	static int longestStreak(Account a) {
		int best = 0, run = 0;
		LocalDate prev = null;
		for (Map.Entry<LocalDate, Integer> e : daily(a).entrySet()) {
			if (e.getValue() < a.stepGoal) { run = 0; prev = null; continue; }
			run = prev != null && prev.plusDays(1).equals(e.getKey()) ? run + 1 : 1;
			prev = e.getKey();
			best = Math.max(best, run);
		}
		return best;
	}

	static LocalDate lowerBound(Account a) {
		LocalDate c = a.created.atZone(a.zone()).toLocalDate();
		if (!a.hours.isEmpty()) {
			LocalDate f = Instant.ofEpochSecond(a.hours.firstKey()).atZone(a.zone()).toLocalDate();
			if (f.isBefore(c)) c = f;
		}
		return c;
	}

	static LocalDate startOf(String type, LocalDate d) {
		switch (type) {
			case "week": return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			case "month": return d.withDayOfMonth(1);
			case "year": return d.withDayOfYear(1);
			default: return d;
		}
	}

	static LocalDate shift(String type, LocalDate d, int n) {
		switch (type) {
			case "week": return d.plusWeeks(n);
			case "month": return d.plusMonths(n);
			case "year": return d.plusYears(n);
			default: return d.plusDays(n);
		}
	}

	private static String defaultUnit(String type) {
		switch (type) {
			case "day": return "hour";
			case "year": return "month";
			default: return "day";
		}
	}

	private static ZonedDateTime step(ZonedDateTime t, String unit) {
		switch (unit) {
			case "hour": return t.plusHours(1);
			case "week": return t.plusWeeks(1);
			case "month": return t.plusMonths(1);
			case "year": return t.plusYears(1);
			default: return t.plusDays(1);
		}
	}

	private static String bucketLabel(ZonedDateTime t, String unit, String type) {
		switch (unit) {
			case "hour": return fmt(t, "ha");
			case "day": return type.equals("week") ? fmt(t, "EEE") : type.equals("month") ? fmt(t, "d") : fmt(t, "MMM d");
			case "week": return fmt(t, "MMM d");
			case "month": return fmt(t, "MMM");
			default: return fmt(t, "yyyy");
		}
	}

	private static String frameLabel(String type, LocalDate start, LocalDate today) {
		switch (type) {
			case "week":
				if (start.equals(startOf("week", today))) return "This Week";
				return fmt(start, "MMM d") + " - " + fmt(start.plusDays(6), "MMM d");
			case "month": return fmt(start, "MMMM yyyy");
			case "year": return fmt(start, "yyyy");
			default:
				if (start.equals(today)) return "Today";
				if (start.equals(today.minusDays(1))) return "Yesterday";
				return fmt(start, start.getYear() == today.getYear() ? "EEE, MMM d" : "EEE, MMM d, yyyy");
		}
	}

	/** One stats time frame of the given type containing ref, in buckets of unit. */
	static Map<String, Object> frame(Account a, String type, String unit, LocalDate ref, String path, Map<String, String> q, boolean bounded) {
		ZoneId z = a.zone();
		LocalDate today = today(a), start = startOf(type, ref), end = shift(type, start, 1);
		if (unit == null || !UNITS.contains(unit) || UNITS.indexOf(unit) > UNITS.indexOf(type))
			unit = defaultUnit(type);
		List<Object> aggs = new ArrayList<>();
		long total = 0;
		int best = 0, elapsed = 0;
		Instant now = Instant.now();
		ZonedDateTime stop = end.atStartOfDay(z);
		for (ZonedDateTime t = start.atStartOfDay(z); t.isBefore(stop); ) {
			ZonedDateTime n = step(t, unit);
			if (n.isAfter(stop)) n = stop;
			int v = sum(a, t.toInstant(), n.toInstant());
			long days = ChronoUnit.DAYS.between(t.toLocalDate(), n.toLocalDate());
			aggs.add(obj("label", bucketLabel(t, unit, type), "start_time", iso(t), "end_time", iso(n), "value", v,
					"step_goal", days < 1 ? a.stepGoal : a.stepGoal * (int) days));
			total += v;
			best = Math.max(best, v);
			if (!t.toInstant().isAfter(now)) elapsed++;
			t = n;
		}
		String u = unit.toUpperCase(Locale.US);
		Map<String, Object> hl = obj("best", obj("label", "BEST " + u, "value", best),
				"average", obj("label", "AVG. " + u, "value", elapsed == 0 ? 0 : (int) (total / elapsed)),
				"total", obj("label", "TOTAL", "value", (int) Math.min(total, Integer.MAX_VALUE)));
		return obj("label", frameLabel(type, start, today), "frame_type", type,
				"start_time", iso(start.atStartOfDay(z)), "end_time", iso(stop),
				"previous_uri", start.isAfter(lowerBound(a)) ? uri(path, with(q, "ref_date", shift(type, ref, -1).toString())) : null,
				"next_uri", bounded && end.isAfter(today) ? null : uri(path, with(q, "ref_date", shift(type, ref, 1).toString())),
				"aggregates", aggs, "highlights", hl);
	}

	static Map<String, String> with(Map<String, String> q, String k, String v) {
		Map<String, String> m = new LinkedHashMap<>(q);
		m.remove("include");
		m.put(k, v);
		return m;
	}

	/** GET me/stats: frames for time_frame (all four when absent), frames of them ending at ref_date. */
	static Map<String, Object> stats(Account a, Map<String, String> q) {
		LocalDate ref = parseDate(q.get("ref_date"), today(a));
		String tf = q.get("time_frame");
		List<String> types = tf != null && FRAMES.contains(tf) ? List.of(tf) : FRAMES;
		int frames = Math.max(1, Math.min(LocalServer.intOr(q.get("frames"), 1), 400));
		boolean bounded = !"false".equals(q.get("bounded"));
		List<Object> out = new ArrayList<>();
		for (String type : types)
			for (int i = frames - 1; i >= 0; i--)
				out.add(frame(a, type, q.get("unit"), shift(type, ref, -i), "me/stats", q, bounded));
		String main = types.size() == 1 ? types.get(0) : "day";
		LocalDate next = shift(main, ref, 1);
		return obj("previous_uri", startOf(main, ref).isAfter(lowerBound(a)) ? uri("me/stats", with(q, "ref_date", shift(main, ref, -1).toString())) : null,
				"next_uri", bounded && startOf(main, next).isAfter(today(a)) ? null : uri("me/stats", with(q, "ref_date", next.toString())),
				"time_frames", out);
	}

	/** GET me/history: one aggregate per day for limit days ending at end_date (today), newest first. */
	static Map<String, Object> history(Account a, Map<String, String> q) {
		int limit = Math.max(1, Math.min(LocalServer.intOr(q.get("limit"), 7), 3660));
		LocalDate today = today(a), end = parseDate(q.get("end_date"), today);
		ZoneId z = a.zone();
		List<Object> aggs = new ArrayList<>();
		for (int i = 0; i < limit; i++) {
			LocalDate d = end.minusDays(i);
			aggs.add(obj("label", d.toString(), "start_time", iso(d.atStartOfDay(z)), "end_time", iso(d.plusDays(1).atStartOfDay(z)),
					"value", day(a, d), "step_goal", a.stepGoal));
		}
		LocalDate first = end.minusDays(limit - 1);
		return obj("start_time", iso(first.atStartOfDay(z)), "end_time", iso(end.plusDays(1).atStartOfDay(z)),
				"previous_uri", first.isAfter(lowerBound(a)) ? uri("me/history", with(q, "end_date", first.minusDays(1).toString())) : null,
				"next_uri", end.isBefore(today) ? uri("me/history", with(q, "end_date", end.plusDays(limit).isAfter(today) ? today.toString() : end.plusDays(limit).toString())) : null,
				"aggregates", aggs);
	}

	/** Members ranked by steps in [from, to): LeaderboardMember objects. */
	static List<Object> ranking(LocalServer s, List<Account> members, Instant from, Instant to) {
		List<Object[]> rows = new ArrayList<>();
		for (Account m : members) rows.add(new Object[]{m, sum(m, from, to)});
		rows.sort((x, y) -> {
			int c = Integer.compare((Integer) y[1], (Integer) x[1]);
			return c != 0 ? c : String.valueOf(((Account) x[0]).name).compareToIgnoreCase(String.valueOf(((Account) y[0]).name));
		});
		List<Object> out = new ArrayList<>();
		int rank = 0;
		Integer last = null;
		for (int i = 0; i < rows.size(); i++) {
			Account m = (Account) rows.get(i)[0];
			Integer steps = (Integer) rows.get(i)[1];
			if (!steps.equals(last)) rank = i + 1;
			last = steps;
			Map<String, Object> u = s.publicUser(m);
			out.add(obj("id", m.id, "name", m.name, "steps", steps, "rank", rank, "avatar_uri", u.get("avatar_uri"),
					"avatar_url", u.get("avatar_url"), "api_uri", u.get("api_uri"), "pro", u.get("pro")));
		}
		return out;
	}

	/** One league leaderboard of type containing ref, with the period taken in the viewer's time zone. */
	static Map<String, Object> board(LocalServer s, Data.League l, Account viewer, String type, LocalDate ref) {
		ZoneId z = viewer.zone();
		LocalDate start = startOf(type, ref), end = shift(type, start, 1), today = today(viewer);
		List<Account> ms = s.members(l);
		LocalDate bound = l.created.atZone(z).toLocalDate();
		for (Account m : ms) if (lowerBound(m).isBefore(bound)) bound = lowerBound(m);
		List<Object> members = ranking(s, ms, start.atStartOfDay(z).toInstant(), end.atStartOfDay(z).toInstant());
		String path = "leagues/" + l.id + "/leaderboards";
		return obj("start_date", start.toString(), "end_date", end.minusDays(1).toString(),
				"previous_uri", start.isAfter(bound) ? uri(path, Map.of("ref_date", shift(type, ref, -1).toString())) : null,
				"next_uri", end.isAfter(today) ? null : uri(path, Map.of("ref_date", shift(type, ref, 1).toString())),
				"members", members);
	}
}
