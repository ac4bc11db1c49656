// Server stand-in for the Android app: in-memory accounts, cases, files and notifications,
// and the case workflow rules. Every reply is computed from this state and the request.
//
// Stand-in rules (the real server asks a model or a GIS service for these):
// - Priority: by category keyword, Oil spill -> Critical; Water or Air pollution -> High;
//   Illegal dumping or Deforestation -> Medium; Noise and anything else -> Low. One level higher
//   when the description has an urgent word (URGENT_WORDS) or when 2+ open cases of the same
//   category lie within DUPLICATE_KM of the pin.
// - SLA hours by priority: Critical 24, High 48, Medium 72, Low 120, counted from submission.
//   Overdue when open past the due time; escalated when open past due + half the SLA window.
// - A case's barangay is the reporter's registered barangay (the app sends only coordinates).
// - Photo check: accepted when the upload decodes as an image (javax.imageio).
// - Forecast: least-squares line over the last (up to) 6 monthly counts, next month rounded.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    static final String[] URGENT_WORDS = {"urgent", "fire", "burning", "toxic", "chemical", "dead fish",
            "flood", "children", "spreading", "smoke", "emergency"};
    static final double DUPLICATE_KM = 0.5;
    static final int PAGE_SIZE = 20;
    static final String[] STEPS = {"Report submitted", "Under review", "Field verified", "Resolved"};
    static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(MANILA);
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US).withZone(MANILA);

    /** A refusal: HTTP status plus the text the app shows. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Account {
        int id;
        String email, password, first, last, barangay, street, role, photoPath = "";
        final List<String> pushTokens = new ArrayList<>();

        String name() { return (first + " " + last).trim(); }
        boolean staff() { return "Staff".equals(role); }
    }

    record Img(int id, String path, String type, String caption, String videoPath) {}

    record Event(String message, String type, String actor, long at) {}

    record Msg(int id, Account sender, String body, String visibility, long at) {}

    static final class Note {
        int id;
        Account user;
        Integer incidentId;
        String message;
        boolean read;
        long at;

        Note(int id, Account user, Integer incidentId, String message, long at) {
            this.id = id; this.user = user; this.incidentId = incidentId; this.message = message; this.at = at;
        }
    }

    static final class Case {
        int id;
        Account reporter, assignee, confirmer;
        String category, description, priority, barangay, status = "Pending", pdfKey;
        double lat, lng;
        long created, assignedAt, confirmedAt, resolvedAt;
        boolean photoAccepted;
        String fieldNotes = "", resolutionCategory = "", resolutionNotes = "";
        JSONObject checklist = new JSONObject();
        Double fieldLat, fieldLng;
        final List<Img> evidence = new ArrayList<>(), field = new ArrayList<>();
        final List<Event> timeline = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();

        boolean open() { return !"Resolved".equals(status) && !"Rejected".equals(status); }
    }

    final List<Account> accounts = new ArrayList<>();
    final List<Case> cases = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1;
    private long clockOffsetMs;

    Store(Path accountsFile) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(accountsFile), StandardCharsets.UTF_8));
        JSONArray list = root.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            addAccount(a.getString("email"), a.getString("password"), a.getString("first_name"),
                    a.getString("last_name"), a.optString("street_address", ""), a.getString("barangay"),
                    a.optString("role", "Reporter"));
        }
    }

    long now() { return System.currentTimeMillis() + clockOffsetMs; }
    synchronized void advance(long ms) { clockOffsetMs += ms; }
    static String iso(long t) { return ISO.format(Instant.ofEpochMilli(t)); }
    static String show(long t) { return SHOW.format(Instant.ofEpochMilli(t)); }
    static YearMonth month(long t) { return YearMonth.from(Instant.ofEpochMilli(t).atZone(MANILA)); }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- accounts -------------------------------------------------------------------------

    private Account addAccount(String email, String pw, String first, String last, String street, String brgy, String role) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.email = email.trim(); a.password = pw; a.first = first.trim(); a.last = last.trim();
        a.street = street.trim(); a.barangay = brgy.trim(); a.role = role;
        accounts.add(a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    synchronized Account login(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) throw new Fail(422, "Email and password are required.");
        Account a = byEmail(email);
        if (a == null || !a.password.equals(password)) throw new Fail(401, "Invalid email or password.");
        return a;
    }

    synchronized JSONObject register(Multipart f) throws Exception {
        for (String k : new String[]{"first_name", "last_name", "street_address", "barangay", "city", "mobile_number", "email", "password"}) {
            if (f.get(k).isEmpty()) throw new Fail(422, "Missing field: " + k + ".");
        }
        if (!f.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Invalid email address.");
        if (f.get("password").length() < 8) throw new Fail(422, "Password must be at least 8 characters.");
        if (byEmail(f.get("email")) != null) throw new Fail(409, "An account with this email already exists.");
        Account a = addAccount(f.get("email"), f.get("password"), f.get("first_name"), f.get("last_name"),
                f.get("street_address"), f.get("barangay"), "Reporter");
        return ok().put("message", "Account created. You can now sign in.").put("user_id", a.id);
    }

    synchronized JSONObject user(Account a, String base) throws Exception {
        return new JSONObject().put("id", a.id).put("email", a.email).put("display_name", a.name())
                .put("first_name", a.first).put("last_name", a.last).put("role", a.role)
                .put("barangay", a.barangay).put("street_address", a.street)
                .put("profile_photo_url", a.photoPath.isEmpty() ? "" : base + a.photoPath);
    }

    synchronized JSONObject updateSettings(Account a, Multipart f, String base) throws Exception {
        String first = f.get("first_name"), last = f.get("last_name"), email = f.get("email");
        if (first.isEmpty() || last.isEmpty() || email.isEmpty()) throw new Fail(422, "First name, last name and email are required.");
        Account other = byEmail(email);
        if (other != null && other != a) throw new Fail(409, "That email is already used by another account.");
        String cur = f.get("current_password"), pw = f.get("new_password"), confirm = f.get("confirm_password");
        boolean pwChange = !cur.isEmpty() || !pw.isEmpty() || !confirm.isEmpty();
        if (pwChange) {
            if (!a.password.equals(cur)) throw new Fail(422, "Current password is incorrect.");
            if (pw.length() < 8) throw new Fail(422, "New password must be at least 8 characters.");
            if (!pw.equals(confirm)) throw new Fail(422, "New password and confirmation do not match.");
        }
        Multipart.Part photo = f.file("profile_photo");
        if (photo != null && decode(photo.data) == null) throw new Fail(422, "Profile photo is not a readable image.");
        a.first = first; a.last = last; a.email = email;
        if (pwChange) a.password = pw;
        if (photo != null) a.photoPath = saveFile("profile", photo);
        return ok().put("message", pwChange ? "Settings and password saved." : "Settings saved.").put("user", user(a, base));
    }

    synchronized JSONObject pushToken(Account a, String token, String platform) throws Exception {
        if (token.isEmpty()) throw new Fail(422, "Push token is required.");
        String entry = (platform.isEmpty() ? "android" : platform) + ":" + token;
        if (!a.pushTokens.contains(entry)) a.pushTokens.add(entry);
        return ok().put("message", "Push token registered.").put("tokens", a.pushTokens.size());
    }

    // ---- files ----------------------------------------------------------------------------

    synchronized String saveFile(String prefix, Multipart.Part p) {
        String ext = p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')).toLowerCase() : "";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = p.contentType.startsWith("video") ? ".mp4" : ".jpg";
        String path = "/files/" + prefix + "-" + (files.size() + 1) + "-" + token().substring(0, 8) + ext;
        files.put(path, p.data);
        fileTypes.put(path, !p.contentType.isEmpty() ? p.contentType
                : ext.equals(".png") ? "image/png" : ext.equals(".mp4") ? "video/mp4" : "image/jpeg");
        return path;
    }

    static BufferedImage decode(byte[] data) {
        try {
            return data == null || data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- cases ----------------------------------------------------------------------------

    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""); }

    static String basePriority(String category) {
        String c = norm(category);
        if (c.contains("oil")) return "Critical";
        if (c.contains("water") || c.contains("air")) return "High";
        if (c.contains("dump") || c.contains("forest") || c.contains("waste")) return "Medium";
        return "Low";
    }

    static int level(String priority) {
        return switch (priority) { case "Critical" -> 3; case "High" -> 2; case "Medium" -> 1; default -> 0; };
    }

    static int slaHours(String priority) { return new int[]{120, 72, 48, 24}[level(priority)]; }

    String priorityFor(String category, String description, double lat, double lng) {
        int lvl = level(basePriority(category));
        String d = description.toLowerCase(Locale.US);
        boolean urgent = false;
        for (String w : URGENT_WORDS) urgent |= d.contains(w);
        if (urgent || nearbyOpen(category, lat, lng).size() >= 2) lvl = Math.min(3, lvl + 1);
        return new String[]{"Low", "Medium", "High", "Critical"}[lvl];
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    private List<Case> nearbyOpen(String category, double lat, double lng) {
        List<Case> out = new ArrayList<>();
        for (Case c : cases) {
            if (c.open() && norm(c.category).equals(norm(category)) && km(lat, lng, c.lat, c.lng) <= DUPLICATE_KM) out.add(c);
        }
        out.sort(Comparator.comparingDouble(c -> km(lat, lng, c.lat, c.lng)));
        return out;
    }

    private Case find(int id) {
        for (Case c : cases) if (c.id == id) return c;
        throw new Fail(404, "Report #" + id + " was not found.");
    }

    private static double number(Multipart f, String key, boolean required) {
        String v = f.get(key);
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            if (required) throw new Fail(422, "Missing or invalid " + key + ".");
            return Double.NaN;
        }
    }

    private void event(Case c, Account actor, String type, String message) {
        c.timeline.add(new Event(message, type, actor == null ? "System" : actor.name(), now()));
    }

    private void notify(Account to, Integer incidentId, String message) {
        if (to != null) notes.add(new Note(notes.size() + 1, to, incidentId, message, now()));
    }

    private static int openCount(List<Case> cases, Account staff) {
        int n = 0;
        for (Case c : cases) if (c.assignee == staff && c.open()) n++;
        return n;
    }

    synchronized JSONObject verifyPhoto(Multipart f) throws Exception {
        Multipart.Part image = f.file("image");
        if (image == null) throw new Fail(422, "Photo is required.");
        String category = f.get("category");
        if (category.isEmpty()) throw new Fail(422, "Category is required.");
        BufferedImage img = decode(image.data);
        JSONObject details = new JSONObject().put("reported_category", category).put("image_category", "");
        JSONObject out = ok().put("accepted", img != null).put("provider_label", "Stub image check (decodes only)");
        if (img == null) {
            return out.put("message", "The upload could not be read as an image. Please retake the photo.")
                    .put("details", details).put("possible_duplicates", new JSONArray());
        }
        details.put("width", img.getWidth()).put("height", img.getHeight());
        JSONArray dups = new JSONArray();
        double lat = number(f, "latitude", false), lng = number(f, "longitude", false);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            for (Case c : nearbyOpen(category, lat, lng)) {
                dups.put(new JSONObject().put("id", c.id).put("distance_km", round2(km(lat, lng, c.lat, c.lng)))
                        .put("status", c.status).put("category", c.category));
            }
        }
        return out.put("message", "Photo accepted.").put("details", details).put("possible_duplicates", dups);
    }

    synchronized JSONObject submit(Account me, Multipart f, String base) throws Exception {
        String category = f.get("category"), description = f.get("description");
        if (category.isEmpty()) throw new Fail(422, "Category is required.");
        if (description.isEmpty()) throw new Fail(422, "Description is required.");
        double lat = number(f, "latitude", true), lng = number(f, "longitude", true);
        List<Multipart.Part> evidence = f.fileList("evidence[]");
        if (evidence.isEmpty()) throw new Fail(422, "At least one photo or video is required as evidence.");
        Case c = new Case();
        c.id = seq++; c.reporter = me; c.category = category; c.description = description;
        c.lat = lat; c.lng = lng; c.barangay = me.barangay; c.created = now(); c.pdfKey = token();
        c.priority = priorityFor(category, description, lat, lng);
        List<String> kinds = f.all("evidence_kind[]"), capLat = f.all("evidence_capture_lat[]"),
                capLng = f.all("evidence_capture_lng[]"), capAcc = f.all("evidence_capture_accuracy[]");
        List<Multipart.Part> frames = f.fileList("evidence_frame[]");
        int frameIdx = 0;
        boolean allImages = true;
        for (int i = 0; i < evidence.size(); i++) {
            Multipart.Part p = evidence.get(i);
            String kind = i < kinds.size() && "video".equals(kinds.get(i).trim()) ? "video" : "photo", path, video = null;
            if ("video".equals(kind)) {
                // Frames come only for videos that have one, in order, so they are paired in order.
                video = saveFile("case" + c.id + "-video", p);
                Multipart.Part frame = frameIdx < frames.size() ? frames.get(frameIdx++) : null;
                path = frame != null ? saveFile("case" + c.id + "-frame", frame) : video;
                allImages &= frame != null && decode(frame.data) != null;
            } else {
                path = saveFile("case" + c.id + "-photo", p);
                allImages &= decode(p.data) != null;
            }
            StringBuilder cap = new StringBuilder("Evidence " + (i + 1) + " (" + kind + ")");
            String la = i < capLat.size() ? capLat.get(i).trim() : "", lo = i < capLng.size() ? capLng.get(i).trim() : "";
            String acc = i < capAcc.size() ? capAcc.get(i).trim() : "";
            if (!la.isEmpty() && !lo.isEmpty()) cap.append(" · GPS ").append(la).append(", ").append(lo).append(acc.isEmpty() ? "" : " ±" + acc + " m");
            c.evidence.add(new Img(i + 1, path, kind, cap.toString(), video));
        }
        c.photoAccepted = allImages;
        cases.add(c);
        event(c, me, "submitted", "Report submitted with " + evidence.size() + " evidence file(s). Priority: " + c.priority + ".");
        notify(me, c.id, "Report #" + c.id + " (" + category + ") was received and is pending review.");
        assign(c);
        return ok().put("message", "Report #" + c.id + " submitted.").put("incident_id", c.id)
                .put("incident", json(c, me, base, false));
    }

    /** Assigns to the Staff account with the fewest open cases (ties: lowest id). */
    private void assign(Case c) {
        Account best = null;
        for (Account a : accounts) {
            if (a.staff() && (best == null || openCount(cases, a) < openCount(cases, best))) best = a;
        }
        if (best == null) return;
        c.assignee = best; c.assignedAt = now(); c.status = "Under Review";
        event(c, null, "assigned", "Assigned to " + best.name() + "; case is under review.");
        notify(c.reporter, c.id, "Report #" + c.id + " is now under review by " + best.name() + ".");
        notify(best, c.id, "New case #" + c.id + " assigned to you: " + c.category + " (" + c.priority + " priority).");
    }

    private Case ownOrStaff(Account me, int id) {
        Case c = find(id);
        if (!me.staff() && c.reporter != me) throw new Fail(404, "Report #" + id + " was not found.");
        return c;
    }

    synchronized JSONObject detail(Account me, int id, String base) throws Exception {
        return ok().put("incident", json(ownOrStaff(me, id), me, base, me.staff()));
    }

    synchronized JSONObject postMessage(Account me, int id, Multipart f) throws Exception {
        Case c = ownOrStaff(me, id);
        String body = f.get("body");
        if (body.isEmpty()) throw new Fail(422, "Message text is required.");
        Msg m = new Msg(c.messages.size() + 1, me, body, f.get("visibility").isEmpty() ? "reporter" : f.get("visibility"), now());
        c.messages.add(m);
        String text = "New message on report #" + c.id + " from " + me.name() + ": " + body;
        if (me.staff()) {
            notify(c.reporter, c.id, text);
        } else if (c.assignee != null) {
            notify(c.assignee, c.id, text);
        } else {
            for (Account a : accounts) if (a.staff()) notify(a, c.id, text);
        }
        return ok().put("message", "Message sent.").put("item", msgJson(m));
    }

    private Case staffCase(Account me, Multipart f, String state, String verb) {
        int id;
        try {
            id = Integer.parseInt(f.get("incident_id"));
        } catch (NumberFormatException e) {
            throw new Fail(422, "incident_id is required.");
        }
        Case c = find(id);
        if (c.assignee != null && c.assignee != me) {
            throw new Fail(403, "Report #" + id + " is assigned to " + c.assignee.name() + ".");
        }
        if (!state.equals(c.status)) {
            throw new Fail(409, "Report #" + id + " is " + c.status + "; it must be " + state + " to be " + verb + ".");
        }
        return c;
    }

    synchronized JSONObject confirmInspection(Account me, Multipart f, String base) throws Exception {
        Case c = staffCase(me, f, "Under Review", "confirmed");
        List<Multipart.Part> photos = f.fileList("field_photos[]");
        if (photos.size() > 3) throw new Fail(422, "At most 3 field photos are allowed.");
        for (Multipart.Part p : photos) {
            if (decode(p.data) == null) throw new Fail(422, "Field photo " + p.filename + " is not a readable image.");
        }
        JSONObject checklist;
        try {
            checklist = f.get("field_checklist").isEmpty() ? new JSONObject() : new JSONObject(f.get("field_checklist"));
        } catch (Exception e) {
            throw new Fail(422, "field_checklist must be a JSON object.");
        }
        double fLat = number(f, "field_lat", false), fLng = number(f, "field_lng", false);
        for (Multipart.Part p : photos) {
            c.field.add(new Img(c.evidence.size() + c.field.size() + 1, saveFile("case" + c.id + "-field", p), "field",
                    "Field photo " + (c.field.size() + 1) + " by " + me.name(), null));
        }
        c.assignee = me; c.confirmer = me; c.confirmedAt = now(); c.fieldNotes = f.get("field_notes"); c.checklist = checklist;
        c.fieldLat = Double.isNaN(fLat) ? null : fLat;
        c.fieldLng = Double.isNaN(fLng) ? null : fLng;
        c.status = "Verified";
        String where = c.fieldLat != null && c.fieldLng != null
                ? " Field GPS " + round2(km(c.lat, c.lng, c.fieldLat, c.fieldLng)) + " km from the reported pin." : "";
        event(c, me, "verified", "Field inspection confirmed with " + photos.size() + " photo(s)." + where);
        notify(c.reporter, c.id, "Report #" + c.id + " was verified on site by " + me.name() + ".");
        return ok().put("message", "Inspection confirmed. Report #" + c.id + " is now Verified.")
                .put("incident", json(c, me, base, true));
    }

    synchronized JSONObject resolve(Account me, Multipart f, String base) throws Exception {
        Case c = staffCase(me, f, "Verified", "resolved");
        c.assignee = me;
        c.resolutionCategory = f.get("resolution_category").isEmpty() ? "Other" : f.get("resolution_category");
        c.resolutionNotes = f.get("resolution_notes");
        c.resolvedAt = now(); c.status = "Resolved";
        event(c, me, "resolved", "Resolved: " + c.resolutionCategory
                + (c.resolutionNotes.isEmpty() ? "." : " — " + c.resolutionNotes));
        notify(c.reporter, c.id, "Report #" + c.id + " was resolved (" + c.resolutionCategory + ").");
        return ok().put("message", "Report #" + c.id + " marked Resolved.").put("incident", json(c, me, base, true));
    }

    // ---- views ----------------------------------------------------------------------------

    static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private JSONObject msgJson(Msg m) throws Exception {
        return new JSONObject().put("id", m.id()).put("sender_name", m.sender().name()).put("sender_role", m.sender().role)
                .put("body", m.body()).put("visibility", m.visibility()).put("created_at", iso(m.at())).put("display_at", show(m.at()));
    }

    private JSONArray imgs(List<Img> list, String base) throws Exception {
        JSONArray a = new JSONArray();
        for (Img i : list) {
            a.put(new JSONObject().put("id", i.id()).put("image_url", base + i.path()).put("image_type", i.type())
                    .put("caption", i.caption()).put("video_url", i.videoPath() == null ? null : base + i.videoPath()));
        }
        return a;
    }

    private static int stage(String status) {
        return switch (status) { case "Under Review" -> 1; case "Verified" -> 2; case "Resolved" -> 3; default -> 0; };
    }

    static String geo(Case c) {
        return "geo:" + c.lat + "," + c.lng + "?q=" + c.lat + "," + c.lng + "(Report%20%23" + c.id + ")";
    }

    static JSONArray checklistLabels(String category) {
        JSONArray a = new JSONArray().put("Site found at the reported location")
                .put("Condition matches the reported category").put("Photos taken on site");
        String c = norm(category);
        if (c.contains("water") || c.contains("oil")) a.put("Source of discharge identified");
        else if (c.contains("dump")) a.put("Volume of waste estimated");
        else if (c.contains("air") || c.contains("noise")) a.put("Source of emission identified");
        else if (c.contains("forest")) a.put("Affected area estimated");
        return a.put("Nearby residents informed");
    }

    /** The case as IncidentReport.fromJson reads it; staff views add maps, checklist and PDF. */
    JSONObject json(Case c, Account viewer, String base, boolean staffView) throws Exception {
        long now = now(), hours = slaHours(c.priority), due = c.created + hours * 3600_000L;
        boolean overdue = c.open() && now > due;
        String label;
        if (!c.open()) {
            long took = (c.resolvedAt - c.created) / 3600_000L;
            label = c.resolvedAt <= due ? "Met (closed in " + took + "h)" : "Missed by " + (c.resolvedAt - due) / 3600_000L + "h";
        } else {
            label = overdue ? "Overdue by " + Math.max(1, (now - due) / 3600_000L) + "h" : "Due in " + Math.max(1, (due - now + 3599_999L) / 3600_000L) + "h";
        }
        JSONObject o = new JSONObject().put("id", c.id).put("category", c.category).put("description", c.description)
                .put("status", c.status).put("status_display", c.status).put("priority", c.priority)
                .put("priority_level", c.priority)
                .put("created_at", iso(c.created))
                .put("submitted_at", show(c.created))
                .put("barangay", c.barangay).put("reporter_name", c.reporter.name())
                .put("location_name", c.barangay.isEmpty() ? "Bago City" : c.barangay + ", Bago City")
                .put("site_address", String.format(Locale.US, "%.5f, %.5f (%s, Bago City)", c.lat, c.lng, c.barangay))
                .put("latitude", c.lat).put("longitude", c.lng)
                .put("assignee_display", c.assignee == null ? "Unassigned" : c.assignee.name())
                .put("is_assigned", c.assignee != null).put("assigned_to_me", c.assignee != null && c.assignee == viewer)
                .put("assigned_at", c.assignedAt > 0 ? iso(c.assignedAt) : "")
                .put("sla_hours", hours).put("sla_due_at", iso(due))
                .put("sla_due_display", show(due)).put("sla_overdue", overdue)
                .put("sla_status_label", label).put("sla_escalated", c.open() && now > due + hours * 1800_000L)
                .put("staff_field_confirmed", c.confirmedAt > 0).put("field_notes", c.fieldNotes)
                .put("staff_confirmed_at", c.confirmedAt > 0 ? show(c.confirmedAt) : "")
                .put("staff_confirmer_name", c.confirmer == null ? "" : c.confirmer.name())
                .put("resolution_category", c.resolutionCategory).put("resolution_notes", c.resolutionNotes);
        // The staff screen shows reporter_images, field_images, then "images" as the remaining
        // ones, so there "images" holds none; the reporter's screen shows all of them.
        List<Img> all = new ArrayList<>();
        if (!staffView) {
            all.addAll(c.evidence);
            all.addAll(c.field);
        }
        o.put("images", imgs(all, base)).put("reporter_images", imgs(c.evidence, base)).put("field_images", imgs(c.field, base));
        JSONArray steps = new JSONArray();
        int k = stage(c.status);
        for (int i = 0; i < STEPS.length; i++) {
            steps.put(new JSONObject().put("label", STEPS[i]).put("done", i < k || k == 3).put("active", i == k && k < 3));
        }
        JSONArray tl = new JSONArray();
        for (Event e : c.timeline) {
            tl.put(new JSONObject().put("message", e.message()).put("event_type", e.type()).put("actor_name", e.actor())
                    .put("created_at", iso(e.at())).put("display_at", show(e.at())));
        }
        JSONArray msgs = new JSONArray();
        for (Msg m : c.messages) msgs.put(msgJson(m));
        o.put("workflow_steps", steps).put("timeline", tl).put("messages", msgs);
        o.put("photo_verification", new JSONObject().put("accepted", c.photoAccepted)
                .put("message", c.photoAccepted ? "All evidence decoded as images." : "Some evidence could not be read as an image.")
                .put("reported_category", c.category).put("image_category", "").put("provider_label", "Stub image check (decodes only)"));
        if (staffView) {
            o.put("maps_url", geo(c)).put("navigation_url", "google.navigation:q=" + c.lat + "," + c.lng)
                    .put("field_checklist", checklistLabels(c.category)).put("field_checklist_result", c.checklist)
                    .put("case_pdf_url", base + "/case-pdf/" + c.id + "?key=" + c.pdfKey);
            if (c.fieldLat != null) o.put("field_lat", c.fieldLat);
            if (c.fieldLng != null) o.put("field_lng", c.fieldLng);
        }
        return o;
    }

    private List<Case> newestFirst(List<Case> list) {
        List<Case> out = new ArrayList<>(list);
        out.sort((a, b) -> Integer.compare(b.id, a.id));
        return out;
    }

    private List<Case> ownCases(Account me) {
        List<Case> out = new ArrayList<>();
        for (Case c : cases) if (c.reporter == me) out.add(c);
        return newestFirst(out);
    }

    /** pending counts cases not yet verified (Pending or Under Review); under_review is its part. */
    private JSONObject stats(List<Case> list) throws Exception {
        int pending = 0, review = 0, verified = 0, resolved = 0, rejected = 0, critical = 0;
        for (Case c : list) {
            switch (c.status) {
                case "Pending": pending++; break;
                case "Under Review": pending++; review++; break;
                case "Verified": verified++; break;
                case "Resolved": resolved++; break;
                default: rejected++;
            }
            if (c.open() && "Critical".equals(c.priority)) critical++;
        }
        return new JSONObject().put("total", list.size()).put("pending", pending).put("under_review", review)
                .put("verified", verified).put("resolved", resolved).put("rejected", rejected).put("critical", critical);
    }

    private JSONObject counts(List<Case> list, String what) throws Exception {
        Map<String, Integer> m = new TreeMap<>();
        for (Case c : list) m.merge("status".equals(what) ? c.status : "category".equals(what) ? c.category : c.priority, 1, Integer::sum);
        return new JSONObject(m);
    }

    private JSONArray list(List<Case> list, Account me, String base, boolean staff, int max) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++) a.put(json(list.get(i), me, base, staff));
        return a;
    }

    synchronized JSONObject myIncidents(Account me, String base) throws Exception {
        List<Case> own = ownCases(me);
        return ok().put("stats", stats(own)).put("incidents", list(own, me, base, false, Integer.MAX_VALUE));
    }

    synchronized JSONObject notifications(Account me) throws Exception {
        JSONArray a = new JSONArray();
        int unread = 0;
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.user != me) continue;
            if (!n.read) unread++;
            a.put(new JSONObject().put("id", n.id).put("incident_id", n.incidentId == null ? JSONObject.NULL : n.incidentId)
                    .put("message", n.message).put("is_read", n.read)
                    .put("created_at", iso(n.at)).put("submitted_at", show(n.at)));
        }
        return ok().put("notifications", a).put("unread_notifications", unread);
    }

    synchronized JSONObject markRead(Account me) throws Exception {
        int n = 0;
        for (Note x : notes) {
            if (x.user == me && !x.read) {
                x.read = true;
                n++;
            }
        }
        return ok().put("message", n + " notification(s) marked read.").put("marked", n);
    }

    private static JSONArray first(JSONArray a, int max) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length() && i < max; i++) out.put(a.get(i));
        return out;
    }

    synchronized JSONObject dashboard(Account me, String base) throws Exception {
        List<Case> own = ownCases(me);
        JSONObject n = notifications(me);
        return ok().put("stats", stats(own)).put("status_counts", counts(own, "status"))
                .put("category_counts", counts(own, "category")).put("priority_counts", counts(own, "priority"))
                .put("recent", list(own, me, base, false, 5)).put("notifications", first(n.getJSONArray("notifications"), 10))
                .put("unread_notifications", n.getInt("unread_notifications"));
    }

    synchronized JSONObject staffDashboard(Account me, String base) throws Exception {
        List<Case> all = newestFirst(cases), critical = new ArrayList<>();
        for (Case c : all) if (c.open() && "Critical".equals(c.priority)) critical.add(c);
        JSONObject n = notifications(me);
        return ok().put("stats", stats(all).put("my_active", openCount(cases, me)))
                .put("status_counts", counts(all, "status")).put("category_counts", counts(all, "category"))
                .put("priority_counts", counts(all, "priority")).put("recent", list(all, me, base, true, 5))
                .put("critical", list(critical, me, base, true, 10)).put("notifications", first(n.getJSONArray("notifications"), 10))
                .put("unread_notifications", n.getInt("unread_notifications"));
    }

    synchronized JSONObject staffIncidents(Account me, Multipart q, String base) throws Exception {
        String scope = q.get("scope").isEmpty() ? "mine" : q.get("scope").toLowerCase(Locale.US);
        if (!scope.equals("mine") && !scope.equals("assigned") && !scope.equals("all")) throw new Fail(422, "Unknown scope: " + scope + ".");
        String search = q.get("search").toLowerCase(Locale.US).replaceFirst("^#", "");
        List<Case> hits = new ArrayList<>();
        for (Case c : newestFirst(cases)) {
            if (scope.equals("mine") && c.assignee != me) continue;
            if (scope.equals("assigned") && c.assignee == null) continue;
            if (!q.get("category").isEmpty() && !norm(q.get("category")).equals(norm(c.category))) continue;
            if (!q.get("status").isEmpty() && !norm(q.get("status")).equals(norm(c.status))) continue;
            if (!q.get("priority_level").isEmpty() && !norm(q.get("priority_level")).equals(norm(c.priority))) continue;
            if (!search.isEmpty() && !(String.valueOf(c.id).equals(search)
                    || (c.category + " " + c.description + " " + c.barangay + " " + c.reporter.name()).toLowerCase(Locale.US).contains(search))) continue;
            hits.add(c);
        }
        int pages = Math.max(1, (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(q.get("page")));
        } catch (NumberFormatException ignored) {
        }
        List<Case> slice = hits.subList(Math.min(hits.size(), (page - 1) * PAGE_SIZE), Math.min(hits.size(), page * PAGE_SIZE));
        return ok().put("scope", scope).put("page", page).put("per_page", PAGE_SIZE).put("total", hits.size())
                .put("total_pages", pages).put("stats", stats(cases).put("my_active", openCount(cases, me)))
                .put("incidents", list(slice, me, base, true, PAGE_SIZE));
    }

    synchronized JSONObject staffJobs(Account me, Multipart q, String base) throws Exception {
        double lat = number(q, "lat", false), lng = number(q, "lng", false);
        boolean here = !Double.isNaN(lat) && !Double.isNaN(lng);
        List<Case> mine = new ArrayList<>();
        for (Case c : cases) if (c.assignee == me && c.open()) mine.add(c);
        if (here) {
            mine.sort(Comparator.comparingDouble(c -> km(lat, lng, c.lat, c.lng)));
        } else {
            mine.sort(Comparator.comparingInt((Case c) -> -level(c.priority)).thenComparingLong(c -> c.created));
        }
        JSONArray jobs = new JSONArray();
        for (Case c : mine) {
            JSONObject j = json(c, me, base, true);
            j.put("distance_km", here ? round2(km(lat, lng, c.lat, c.lng)) : JSONObject.NULL);
            jobs.put(j);
        }
        return ok().put("jobs", jobs).put("total", jobs.length());
    }

    synchronized JSONObject mapData(Account me, Multipart q, String base) throws Exception {
        JSONArray a = new JSONArray();
        double sLat = 0, sLng = 0;
        for (Case c : newestFirst(cases)) {
            if (!q.get("category").isEmpty() && !norm(q.get("category")).equals(norm(c.category))) continue;
            if (!q.get("status").isEmpty() && !norm(q.get("status")).equals(norm(c.status))) continue;
            if (!me.staff() && c.reporter != me) continue; // a reporter's map holds the caller's own cases
            a.put(json(c, me, base, me.staff()));
            sLat += c.lat;
            sLng += c.lng;
        }
        JSONObject center = a.length() == 0 ? new JSONObject().put("lat", 10.5333).put("lng", 122.8333)
                : new JSONObject().put("lat", sLat / a.length()).put("lng", sLng / a.length());
        return ok().put("incidents", a).put("center", center).put("total", a.length());
    }

    // ---- forecast -------------------------------------------------------------------------

    static int forecast(int[] s) {
        int n = Math.min(6, s.length), off = s.length - n;
        if (n == 0) return 0;
        if (n == 1) return s[off];
        double mx = (n - 1) / 2.0, my = 0, num = 0, den = 0;
        for (int i = 0; i < n; i++) my += s[off + i];
        my /= n;
        for (int i = 0; i < n; i++) {
            num += (i - mx) * (s[off + i] - my);
            den += (i - mx) * (i - mx);
        }
        double slope = num / den;
        return (int) Math.max(0, Math.round(my + slope * (n - mx)));
    }

    synchronized JSONObject predictive() throws Exception {
        YearMonth cur = month(now()), first = cur;
        for (Case c : cases) if (month(c.created).isBefore(first)) first = month(c.created);
        int months = cases.isEmpty() ? 0 : (int) (first.until(cur, ChronoUnit.MONTHS) + 1);
        Map<String, int[]> byBrgy = new TreeMap<>(), byCat = new TreeMap<>();
        int[] total = new int[months];
        for (Case c : cases) {
            int i = (int) first.until(month(c.created), ChronoUnit.MONTHS);
            byBrgy.computeIfAbsent(c.barangay.isEmpty() ? "Unknown" : c.barangay, k -> new int[months])[i]++;
            byCat.computeIfAbsent(c.category, k -> new int[months])[i]++;
            total[i]++;
        }
        List<JSONObject> brgys = new ArrayList<>();
        for (Map.Entry<String, int[]> e : byBrgy.entrySet()) {
            int p = forecast(e.getValue());
            int sum = 0;
            for (int v : e.getValue()) sum += v;
            brgys.add(new JSONObject().put("barangay", e.getKey()).put("predicted_next", p).put("total_reports", sum)
                    .put("this_month", e.getValue()[months - 1]).put("risk", p >= 5 ? "High" : p >= 2 ? "Medium" : "Low"));
        }
        brgys.sort((a, b) -> a.optInt("predicted_next") != b.optInt("predicted_next")
                ? b.optInt("predicted_next") - a.optInt("predicted_next") : a.optString("barangay").compareTo(b.optString("barangay")));
        JSONArray cats = new JSONArray();
        List<String> rising = new ArrayList<>();
        String busiest = "";
        int busiestN = 0;
        for (Map.Entry<String, int[]> e : byCat.entrySet()) {
            int[] s = e.getValue();
            int p = forecast(s), last = s[months - 1], sum = 0;
            for (int v : s) sum += v;
            String trend = p > last ? "rising" : p < last ? "falling" : "stable";
            if (trend.equals("rising")) rising.add(e.getKey());
            if (sum > busiestN) {
                busiest = e.getKey();
                busiestN = sum;
            }
            cats.put(new JSONObject().put("category", e.getKey()).put("next_month", p).put("this_month", last)
                    .put("total_reports", sum).put("trend", trend));
        }
        int next = forecast(total);
        JSONObject st = stats(cases);
        JSONArray bullets = new JSONArray();
        String headline;
        if (cases.isEmpty()) {
            headline = "No reports yet, so there is nothing to forecast.";
        } else {
            headline = brgys.get(0).optInt("predicted_next") == 0 ? "No new reports are expected next month on the current trend."
                    : brgys.get(0).optString("barangay") + " is expected to have the most reports next month ("
                    + brgys.get(0).optInt("predicted_next") + ").";
            bullets.put(cases.size() + " report(s) across " + byBrgy.size() + " barangay(s) over " + months + " month(s).");
            bullets.put("About " + next + " report(s) expected city-wide next month.");
            bullets.put("Most reported category so far: " + busiest + " (" + busiestN + ").");
            if (!rising.isEmpty()) bullets.put("Rising: " + String.join(", ", rising) + ".");
            bullets.put(st.getInt("pending") + st.getInt("verified") + " open case(s), " + st.getInt("critical") + " of them Critical.");
        }
        return ok().put("months_available", months).put("total_next_month", next)
                .put("barangays", new JSONArray(brgys)).put("category_forecast", cats)
                .put("insights", new JSONObject().put("headline", headline).put("bullets", bullets)
                        .put("provider_label", "Linear trend of monthly counts (stub)"));
    }

    // ---- case PDF -------------------------------------------------------------------------

    private static String pdfSafe(String s) {
        StringBuilder b = new StringBuilder();
        // The standard Type 1 fonts used below can only encode WinAnsi characters, and PDFBox's
        // showText throws for any glyph they cannot encode. This maps every character to printable
        // ASCII first, with '?' for the rest, so free-text descriptions, notes and messages cannot
        // make the PDF build fail.
        for (char ch : s.toCharArray()) b.append(ch == '·' ? '|' : ch == '±' ? '+' : ch >= 32 && ch < 127 ? ch : ch == '—' ? '-' : ch == '\n' ? ' ' : '?');
        return b.toString();
    }

    private static PDPageContentStream page(PDDocument doc, PDPageContentStream old) throws Exception {
        if (old != null) old.close();
        PDPage p = new PDPage(PDRectangle.A4);
        doc.addPage(p);
        return new PDPageContentStream(doc, p);
    }

    /** The case file as a PDF; the key (handed out only in staff replies) stands in for a session. */
    synchronized byte[] casePdf(int id, String key) throws Exception {
        Case c = find(id);
        if (!c.pdfKey.equals(key)) throw new Fail(403, "Invalid case PDF link.");
        JSONObject j = json(c, null, "", true);
        List<String> lines = new ArrayList<>(List.of("#Report #" + c.id + " - " + c.category,
                "Status: " + c.status + "    Priority: " + c.priority + "    SLA: " + j.getString("sla_status_label"),
                "Submitted: " + j.getString("submitted_at") + " by " + c.reporter.name(), "Location: " + j.getString("site_address"),
                "Assignee: " + j.getString("assignee_display") + "    SLA due: " + j.getString("sla_due_display"),
                "#Description", c.description));
        if (c.confirmedAt > 0) {
            lines.addAll(List.of("#Field inspection", "Confirmed " + j.getString("staff_confirmed_at") + " by "
                    + j.getString("staff_confirmer_name"), "Notes: " + c.fieldNotes));
            for (java.util.Iterator<String> it = c.checklist.keys(); it.hasNext(); ) {
                String k = it.next();
                lines.add((c.checklist.optBoolean(k) ? "[x] " : "[ ] ") + k);
            }
        }
        if (!c.open()) lines.addAll(List.of("#Resolution", c.resolutionCategory + (c.resolutionNotes.isEmpty() ? "" : ": " + c.resolutionNotes)));
        lines.add("#Timeline");
        for (Event e : c.timeline) lines.add(show(e.at()) + "  " + e.actor() + ": " + e.message());
        if (!c.messages.isEmpty()) lines.add("#Messages");
        for (Msg m : c.messages) lines.add(show(m.at()) + "  " + m.sender().name() + ": " + m.body());
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream cs = page(doc, null);
            float y = 800;
            for (String raw : lines) {
                boolean head = raw.startsWith("#");
                String text = pdfSafe(head ? raw.substring(1) : raw);
                while (!text.isEmpty()) {
                    // Lines are wrapped at 95 characters, at the last space before that point if
                    // there is one. There is no font-width measurement, so a line of wide capitals
                    // can still run past the right margin.
                    int cut = text.length() <= 95 ? text.length() : text.lastIndexOf(' ', 95) > 0 ? text.lastIndexOf(' ', 95) : 95;
                    if (y < 60) {
                        cs = page(doc, cs);
                        y = 800;
                    }
                    y -= head ? 20 : 14;
                    cs.beginText();
                    cs.setFont(head ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, head ? 13 : 10);
                    cs.newLineAtOffset(50, y);
                    cs.showText(text.substring(0, cut));
                    cs.endText();
                    text = text.substring(cut).trim();
                }
            }
            List<Img> pics = new ArrayList<>(c.evidence);
            pics.addAll(c.field);
            if (!pics.isEmpty() && y < 190) {
                cs = page(doc, cs);
                y = 800;
            }
            float x = 50;
            for (Img i : pics) {
                BufferedImage bi = decode(files.get(i.path()));
                if (bi == null || x > 400) continue;
                float scale = Math.min(150f / bi.getWidth(), 120f / bi.getHeight());
                cs.drawImage(LosslessFactory.createFromImage(doc, bi), x, y - 140, bi.getWidth() * scale, bi.getHeight() * scale);
                x += 165;
            }
            cs.close();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
