// Replacement for the app's backend (see README.md), for local runs and tests; not the real server.
// Serves /api/... on 127.0.0.1 from in-memory state, on the JDK's HTTP server: routing, guest
// auth, JSON in and out, multipart uploads, and every endpoint the app calls.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubBackend {

    // ─── state ────────────────────────────────────────────────────────

    static final class Book {
        String id, owner, title, subject, filename, status = "processing", error = "", sourceType = "", coverColor;
        String summary = "", difficulty = "";
        int pageCount, xpEarned, minutes;
        List<Chapter> chapters = new ArrayList<>();

        int completed() { return (int) chapters.stream().filter(c -> c.status.equals("completed")).count(); }
    }

    static final class Chapter {
        String id, title, summary, status = "not_started";
        Book book;
        int index, pageStart, pageEnd, mastery;
        List<String> concepts;
        List<Books.Para> paras;
    }

    static final class Quiz {
        String id, owner, difficulty;
        Chapter chapter;
        List<Books.Question> questions;
        boolean submitted;
    }

    static final class Room {
        String id, name, emoji, subject;
        int goalMinutes;
        long totalFocus;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Member {
        Learner who;
        String state = "idle", subject = "";
        long focus, seen;
    }

    static final class Notebook {
        String id, owner, title, color, content = "";
        OffsetDateTime updated;
    }

    static final class Annotation {
        String id, owner, chapterId, color, quote, note;
        int page, para;
    }

    private final Map<String, Learner> learners = new LinkedHashMap<>();
    private final Map<String, Learner> tokens = new HashMap<>();
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, Chapter> chapters = new HashMap<>();
    private final Map<String, Quiz> quizzes = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Notebook> notebooks = new LinkedHashMap<>();
    private final Map<String, Annotation> annotations = new LinkedHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] COVERS = {"#7566E8", "#FFCB69", "#FF8B83", "#71C9A5", "#5B5BD6", "#4FB3E8"};
    private static final long ONLINE_MS = 3 * 60_000;

    // ─── server ───────────────────────────────────────────────────────

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(StubBackend::daemon);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(StubBackend::daemon);

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the stub on 127.0.0.1 at port (0 = any free port). */
    public static StubBackend start(int port) {
        try {
            return new StubBackend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        worker.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubBackend s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stub backend listening on http://127.0.0.1:" + s.port() + "/api/");
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-backend");
        t.setDaemon(true);
        return t;
    }

    /** An answered error: {"detail": message} with the status. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Req {
        final String method, path, query, type, auth;
        final byte[] raw;
        String id;
        private JSONObject json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            query = ex.getRequestURI().getRawQuery();
            type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            raw = ex.getRequestBody().readAllBytes();
        }

        /** Matches "METHOD pattern" where * in the pattern captures the id. */
        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] p = ("/api/" + pattern).split("/"), s = path.split("/");
            if (p.length != s.length) return false;
            String cap = null;
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) cap = s[i];
                else if (!p[i].equals(s[i])) return false;
            }
            id = cap;
            return true;
        }

        JSONObject json() {
            if (json == null) {
                String text = new String(raw, StandardCharsets.UTF_8).strip();
                try {
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    throw new Fail(422, "الطلب مش JSON سليم.");
                }
            }
            return json;
        }

        String param(String name) {
            if (query == null) return "";
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                if (p[0].equals(name)) return p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
            }
            return "";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                out = route(r);
            }
        } catch (Fail f) {
            status = f.status;
            out = new JSONObject(Map.of("detail", f.getMessage()));
        } catch (JSONException e) {   // checked in Android's org.json, unchecked in Maven's
            status = 500;
            out = new JSONObject(Map.of("detail", "حصلت مشكلة في السيرفر."));
        } catch (RuntimeException e) {
            status = 500;
            out = new JSONObject(Map.of("detail", "حصلت مشكلة في السيرفر."));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ─── routing ──────────────────────────────────────────────────────

    private Object route(Req r) throws JSONException {
        if (r.is("POST", "auth/guest")) return guest(r.json());
        Learner me = r.auth.startsWith("Bearer ") ? tokens.get(r.auth.substring(7).strip()) : null;
        if (me == null) throw new Fail(401, "الجلسة انتهت. سجّل دخولك من جديد.");
        me.seen = System.currentTimeMillis();

        if (r.is("GET", "me")) return meJson(me);
        if (r.is("PATCH", "me")) return patchMe(me, r.json());

        if (r.is("GET", "books")) return listBooks(me);
        if (r.is("POST", "books")) return upload(me, r);
        if (r.is("GET", "books/*")) return bookJson(book(me, r.id), true);
        if (r.is("DELETE", "books/*")) return deleteBook(book(me, r.id));

        if (r.is("GET", "chapters/*")) return chapterDetail(me, chapter(me, r.id));
        if (r.is("POST", "chapters/*/mark-read")) return markRead(me, chapter(me, r.id));
        if (r.is("POST", "chapters/*/quiz")) return newQuiz(me, chapter(me, r.id), r.json());
        if (r.is("POST", "quizzes/*/submit")) return submit(me, r.id, r.json());

        if (r.is("POST", "annotations")) return annotate(me, r.json());
        if (r.is("DELETE", "annotations/*")) {
            Annotation a = annotations.get(r.id);
            if (a == null || !a.owner.equals(me.id)) throw new Fail(404, "النوت دي مش موجودة.");
            annotations.remove(a.id);
            return new JSONObject();
        }

        if (r.is("GET", "rooms")) return listRooms(me);
        if (r.is("POST", "rooms")) return createRoom(me, r.json());
        if (r.is("POST", "rooms/*/join")) return roomState(join(me, room(r.id)), me);
        if (r.is("GET", "rooms/*/state")) {
            Room room = room(r.id);
            Member m = room.members.get(me.id);
            if (m != null) m.seen = me.seen;
            return roomState(room, me);
        }
        if (r.is("POST", "rooms/*/leave")) {
            room(r.id).members.remove(me.id);
            return new JSONObject();
        }
        if (r.is("POST", "rooms/*/focus")) return focus(me, room(r.id), r.json());

        if (r.is("GET", "leaderboard")) return leaderboard(me, r.param("scope"));
        if (r.is("POST", "follow/*") || r.is("DELETE", "follow/*")) return follow(me, r.id, r.method.equals("POST"));

        if (r.is("GET", "notebooks")) return listNotebooks(me);
        if (r.is("POST", "notebooks")) return createNotebook(me, r.json());
        if (r.is("GET", "notebooks/*")) return notebookJson(notebook(me, r.id), true);
        if (r.is("PATCH", "notebooks/*")) return patchNotebook(notebook(me, r.id), r.json());
        if (r.is("DELETE", "notebooks/*")) {
            notebooks.remove(notebook(me, r.id).id);
            return new JSONObject();
        }

        if (r.is("POST", "ai/tutor")) return tutor(me, r.json());
        if (r.is("POST", "ai/notes")) return notes(r.json());
        if (r.is("POST", "ai/transcribe")) return transcribe(r);
        throw new Fail(404, "مش لاقي الحاجة دي.");
    }

    // ─── helpers ──────────────────────────────────────────────────────

    private static String newId() {
        byte[] b = new byte[6];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String str(JSONObject o, String key, String fallback) {
        if (o.isNull(key)) return fallback;
        String s = o.optString(key, fallback).strip();
        return s.isEmpty() ? fallback : s;
    }

    private Book book(Learner me, String id) {
        Book b = books.get(id);
        if (b == null || !b.owner.equals(me.id)) throw new Fail(404, "الكتاب ده مش موجود.");
        return b;
    }

    private Chapter chapter(Learner me, String id) {
        Chapter c = chapters.get(id);
        if (c == null || !c.book.owner.equals(me.id)) throw new Fail(404, "الشابتر ده مش موجود.");
        return c;
    }

    private Room room(String id) {
        Room r = rooms.get(id);
        if (r == null) throw new Fail(404, "الروم دي مش موجودة.");
        return r;
    }

    private Notebook notebook(Learner me, String id) {
        Notebook n = notebooks.get(id);
        if (n == null || !n.owner.equals(me.id)) throw new Fail(404, "الكشكول ده مش موجود.");
        return n;
    }

    private List<Book> myBooks(Learner me) {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) if (b.owner.equals(me.id)) out.add(0, b);   // newest first
        return out;
    }

    private JSONObject meJson(Learner me) throws JSONException { return me.json(myBooks(me)); }

    // ─── auth and me ──────────────────────────────────────────────────

    private JSONObject guest(JSONObject b) throws JSONException {
        String name = str(b, "name", "");
        if (name.isEmpty()) throw new Fail(422, "اكتب اسمك الأول.");
        int goal = b.optInt("daily_goal_minutes", 60);
        byte[] t = new byte[24];
        RANDOM.nextBytes(t);
        Learner l = new Learner(newId(), HexFormat.of().formatHex(t), name, str(b, "character", "nova"),
            str(b, "university", ""), goal > 0 ? goal : 60);
        learners.put(l.id, l);
        tokens.put(l.token, l);
        return new JSONObject().put("token", l.token).put("user", meJson(l));
    }

    private JSONObject patchMe(Learner me, JSONObject b) throws JSONException {
        if (b.has("name")) {
            String name = str(b, "name", "");
            if (name.isEmpty()) throw new Fail(422, "الاسم مينفعش يبقى فاضي.");
            me.name = name;
        }
        if (b.has("character")) me.character = str(b, "character", me.character);
        if (b.has("daily_goal_minutes")) {
            int g = b.optInt("daily_goal_minutes", 0);
            if (g <= 0) throw new Fail(422, "الهدف اليومي لازم يكون أكبر من صفر.");
            me.dailyGoalMinutes = g;
        }
        if (b.has("sound_on")) me.soundOn = b.optBoolean("sound_on", me.soundOn);
        if (b.has("reduce_motion")) me.reduceMotion = b.optBoolean("reduce_motion", me.reduceMotion);
        return meJson(me);
    }

    // ─── books ────────────────────────────────────────────────────────

    private JSONObject listBooks(Learner me) throws JSONException {
        JSONArray list = new JSONArray();
        LinkedHashSet<String> subjects = new LinkedHashSet<>();
        for (Book b : myBooks(me)) {
            list.put(bookJson(b, false));
            subjects.add(b.subject);
        }
        JSONArray subs = new JSONArray();
        for (String s : subjects) subs.put(s);
        return new JSONObject().put("books", list).put("subjects", subs);
    }

    private JSONObject bookJson(Book b, boolean withChapters) throws JSONException {
        int total = b.chapters.size(), done = b.completed();
        int mastery = total == 0 ? 0 : (int) Math.round(b.chapters.stream().mapToInt(c -> c.mastery).average().orElse(0));
        JSONObject o = new JSONObject().put("id", b.id).put("title", b.title).put("subject", b.subject)
            .put("status", b.status).put("page_count", b.pageCount).put("chapters_total", total)
            .put("chapters_completed", done).put("progress", total == 0 ? 0 : done * 100 / total)
            .put("mastery", mastery).put("xp_earned", b.xpEarned).put("cover_color", b.coverColor)
            .put("source_type", b.sourceType).put("summary", b.summary)
            .put("estimated_required_study_minutes", b.minutes).put("difficulty", b.difficulty);
        if (b.status.equals("failed")) o.put("error", b.error);
        for (Chapter c : b.chapters) {
            if (!c.status.equals("completed")) {
                o.put("next_chapter", chapterJson(c, false));
                break;
            }
        }
        if (withChapters) {
            JSONArray cs = new JSONArray();
            for (Chapter c : b.chapters) cs.put(chapterJson(c, false));
            o.put("chapters", cs);
        }
        return o;
    }

    private static JSONObject chapterJson(Chapter c, boolean full) throws JSONException {
        JSONArray concepts = new JSONArray();
        for (String k : c.concepts) concepts.put(k);
        JSONObject o = new JSONObject().put("id", c.id).put("book_id", c.book.id).put("index", c.index)
            .put("title", c.title).put("summary", c.summary).put("key_concepts", concepts)
            .put("page_start", c.pageStart).put("page_end", c.pageEnd).put("status", c.status).put("mastery", c.mastery);
        if (full) {
            JSONArray ps = new JSONArray();
            for (Books.Para p : c.paras) ps.put(new JSONObject().put("index", p.index()).put("text", p.text()).put("page", p.page()));
            o.put("paragraphs", ps).put("content", Books.join(c.paras));
        }
        return o;
    }

    private record Part(String filename, byte[] data) {}

    /** A small multipart/form-data reader: name -> part. */
    private static Map<String, Part> multipart(Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.type);
        if (!r.type.startsWith("multipart/") || !bm.find()) throw new Fail(422, "الطلب لازم يكون multipart/form-data.");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(r.raw, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 >= r.raw.length || (r.raw[start] == '-' && r.raw[start + 1] == '-')) break;
            start += 2;   // CRLF after the delimiter
            int next = indexOf(r.raw, delim, start), head = indexOf(r.raw, crlf2, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(r.raw, start, head - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = java.util.Arrays.copyOfRange(r.raw, head + 4, Math.max(head + 4, next - 2));
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, data));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : new String(p.data(), StandardCharsets.UTF_8).strip();
    }

    private JSONObject upload(Learner me, Req r) throws JSONException {
        Map<String, Part> parts = multipart(r);
        Part file = parts.get("file");
        if (file == null || file.data().length == 0) throw new Fail(422, "اختار ملف الأول.");
        Book b = new Book();
        b.id = newId();
        b.owner = me.id;
        b.filename = file.filename() == null ? "" : file.filename();
        b.title = text(parts, "title");
        if (b.title.isEmpty()) b.title = b.filename.replaceFirst("\\.[^.]*$", "").strip();
        if (b.title.isEmpty()) b.title = "كتاب بدون عنوان";
        b.subject = text(parts, "subject");
        if (b.subject.isEmpty()) b.subject = "عام";
        b.coverColor = COVERS[Math.floorMod(b.title.hashCode(), COVERS.length)];
        byte[] data = file.data();
        b.sourceType = Books.sourceType(b.filename, data);
        books.put(b.id, b);
        worker.submit(() -> process(b, data));
        return bookJson(b, false);
    }

    /** Runs on the worker: reads the file outside the lock, then fills the book in. */
    private void process(Book b, byte[] data) {
        Books.Parsed p = null;
        String error = "الملف مفيهوش نص نقدر نقراه.";
        try {
            p = Books.parse(b.filename, data);
        } catch (Exception | LinkageError e) {
            error = "مقدرناش نقرا الملف ده. اتأكد إنه PDF أو DOCX أو نص سليم.";
        }
        synchronized (this) {
            if (!books.containsKey(b.id)) return;   // deleted meanwhile
            if (p == null || p.sections().isEmpty()) {
                b.status = "failed";
                b.error = error;
                return;
            }
            b.pageCount = p.pageCount();
            b.summary = p.summary();
            b.difficulty = p.difficulty();
            b.minutes = p.minutes();
            for (Books.Section s : p.sections()) {
                Chapter c = new Chapter();
                c.id = newId();
                c.book = b;
                c.index = b.chapters.size();
                c.title = s.title();
                c.paras = s.paras();
                String content = Books.join(c.paras);
                c.summary = Books.firstSentences(content, 2, 280);
                List<String> terms = Books.terms(content);
                c.concepts = terms.subList(0, Math.min(5, terms.size()));
                c.pageStart = c.paras.get(0).page();
                c.pageEnd = c.paras.get(c.paras.size() - 1).page();
                b.chapters.add(c);
                chapters.put(c.id, c);
            }
            b.status = "ready";
        }
    }

    private JSONObject deleteBook(Book b) throws JSONException {
        books.remove(b.id);
        for (Chapter c : b.chapters) chapters.remove(c.id);
        annotations.values().removeIf(a -> !chapters.containsKey(a.chapterId));
        quizzes.values().removeIf(q -> q.chapter.book == b);
        for (Learner l : learners.values()) {
            l.reviews.values().removeIf(rv -> rv.chapter.book == b);
            if (l.continueChapter != null && l.continueChapter.book == b) l.continueChapter = null;
        }
        return new JSONObject();
    }

    // ─── chapters and annotations ─────────────────────────────────────

    private JSONObject chapterDetail(Learner me, Chapter c) throws JSONException {
        List<Annotation> mine = new ArrayList<>();
        for (Annotation a : annotations.values()) if (a.owner.equals(me.id) && a.chapterId.equals(c.id)) mine.add(a);
        mine.sort(Comparator.comparingInt(a -> a.para));
        JSONArray anns = new JSONArray();
        for (Annotation a : mine) anns.put(annotationJson(a));
        JSONObject o = new JSONObject().put("chapter", chapterJson(c, true)).put("book", bookJson(c.book, false))
            .put("annotations", anns);
        if (c.index > 0) o.put("prev_chapter_id", c.book.chapters.get(c.index - 1).id);
        if (c.index + 1 < c.book.chapters.size()) o.put("next_chapter_id", c.book.chapters.get(c.index + 1).id);
        return o;
    }

    private JSONObject markRead(Learner me, Chapter c) throws JSONException {
        if (c.status.equals("not_started")) c.status = "studying";
        me.continueChapter = c;
        me.today().read.add(c.id);
        me.rewardMissions();
        return new JSONObject();
    }

    private static JSONObject annotationJson(Annotation a) throws JSONException {
        return new JSONObject().put("id", a.id).put("chapter_id", a.chapterId).put("para_index", a.para)
            .put("page", a.page).put("color", a.color).put("quote", a.quote).put("note", a.note);
    }

    private JSONObject annotate(Learner me, JSONObject b) throws JSONException {
        Chapter c = chapter(me, str(b, "chapter_id", ""));
        int para = b.optInt("para_index", -1);
        if (para < 0 || para >= c.paras.size()) throw new Fail(422, "الفقرة دي مش موجودة في الشابتر.");
        annotations.values().removeIf(a -> a.owner.equals(me.id) && a.chapterId.equals(c.id) && a.para == para);
        Annotation a = new Annotation();
        a.id = newId();
        a.owner = me.id;
        a.chapterId = c.id;
        a.para = para;
        a.page = b.optInt("page", c.paras.get(para).page());
        a.color = str(b, "color", "yellow");
        a.quote = str(b, "quote", c.paras.get(para).text());
        a.note = str(b, "note", "");
        annotations.put(a.id, a);
        return annotationJson(a);
    }

    // ─── quizzes ──────────────────────────────────────────────────────

    private JSONObject newQuiz(Learner me, Chapter c, JSONObject b) throws JSONException {
        Quiz q = new Quiz();
        q.id = newId();
        q.owner = me.id;
        q.chapter = c;
        q.difficulty = str(b, "difficulty", "medium");
        int count = Math.max(1, Math.min(20, b.optInt("count", 5)));
        List<String> bookTerms = Books.terms(c.book.chapters.stream().map(x -> Books.join(x.paras))
            .reduce("", (x, y) -> x + "\n" + y));
        q.questions = Books.quiz(c.paras, bookTerms, q.difficulty, count, new Random(q.id.hashCode()));
        if (q.questions.isEmpty()) throw new Fail(422, "الشابتر ده قصير ومفيهوش جمل كفاية نعمل منها امتحان.");
        quizzes.put(q.id, q);
        JSONArray qs = new JSONArray();
        for (int i = 0; i < q.questions.size(); i++) {
            Books.Question x = q.questions.get(i);
            JSONArray opts = new JSONArray();
            for (String o : x.options()) opts.put(o);
            qs.put(new JSONObject().put("index", i).put("q", x.q()).put("options", opts).put("answer", x.answer())
                .put("explanation", x.explanation()).put("concept", x.concept()).put("page", x.page()));
        }
        return new JSONObject().put("id", q.id).put("chapter", chapterJson(c, false)).put("difficulty", q.difficulty)
            .put("questions", qs);
    }

    private JSONObject submit(Learner me, String quizId, JSONObject b) throws JSONException {
        Quiz q = quizzes.get(quizId);
        if (q == null || !q.owner.equals(me.id)) throw new Fail(404, "الامتحان ده مش موجود.");
        if (q.submitted) throw new Fail(422, "الامتحان ده اتسلّم قبل كده.");
        q.submitted = true;
        Map<Integer, Integer> picked = new HashMap<>();
        JSONArray answers = b.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (a != null) picked.put(a.optInt("index", -1), a.optInt("selected", -1));
        }
        Chapter c = q.chapter;
        Book book = c.book;
        boolean practice = c.status.equals("completed");
        boolean bookDoneBefore = book.completed() == book.chapters.size();
        int oldLevel = me.level();

        int score = 0;
        JSONArray results = new JSONArray();
        Map<String, Boolean> concepts = new LinkedHashMap<>();
        Map<String, String> explain = new HashMap<>();
        for (int i = 0; i < q.questions.size(); i++) {
            Books.Question x = q.questions.get(i);
            int sel = picked.getOrDefault(i, -1);
            boolean ok = sel == x.answer();
            if (ok) score++;
            JSONObject res = new JSONObject().put("index", i).put("correct", ok).put("correct_answer", x.answer())
                .put("explanation", x.explanation()).put("concept", x.concept());
            if (sel >= 0) res.put("selected", sel);
            results.put(res);
            if (!x.concept().isEmpty()) {
                concepts.merge(x.concept(), ok, Boolean::logicalAnd);
                if (!ok || !explain.containsKey(x.concept())) explain.put(x.concept(), x.explanation());
            }
        }
        int total = q.questions.size();
        int percent = Math.round(score * 100f / total);
        boolean perfect = score == total;
        int xp = score * ("hard".equals(q.difficulty) ? 15 : 10) + (perfect ? 20 : 0);
        if (practice) xp /= 2;

        int masteryBefore = c.mastery;
        c.mastery = Math.max(c.mastery, percent);
        boolean cleared = !practice && percent >= 60;
        if (cleared) c.status = "completed";
        else if (c.status.equals("not_started")) c.status = "studying";
        boolean bookCompleted = !bookDoneBefore && book.completed() == book.chapters.size();

        me.quizzes++;
        if (perfect) me.perfectQuizzes++;
        me.today().quizzes++;
        me.addXp(xp);
        book.xpEarned += xp;
        me.rewardMissions();

        JSONArray weak = new JSONArray();   // the quiz's concepts, missed ones first
        List<String> order = new ArrayList<>(concepts.keySet());
        order.sort(Comparator.comparing(concepts::get));
        for (String k : order) {
            boolean ok = concepts.get(k);
            weak.put(new JSONObject().put("concept", k).put("correct", ok).put("explanation", explain.get(k)));
            String key = c.id + "|" + Books.key(k);
            if (ok) me.reviews.remove(key);
            else me.reviews.putIfAbsent(key, new Learner.Review(newId(), k, c));
        }
        int newLevel = me.level();
        return new JSONObject().put("quiz_id", q.id).put("score", score).put("total", total).put("percent", percent)
            .put("perfect", perfect).put("xp_earned", xp).put("practice", practice)
            .put("old_level", oldLevel).put("new_level", newLevel).put("level_up", newLevel > oldLevel)
            .put("level_title", Learner.levelTitle(newLevel))
            .put("mastery_before", masteryBefore).put("mastery_after", c.mastery)
            .put("chapter_cleared", cleared).put("book_completed", bookCompleted)
            .put("chapter", chapterJson(c, false)).put("book", bookJson(book, false))
            .put("weak_concepts", weak).put("results", results).put("me", meJson(me));
    }

    // ─── rooms ────────────────────────────────────────────────────────

    private boolean online(Member m) { return System.currentTimeMillis() - m.seen < ONLINE_MS; }

    private boolean studying(Member m) { return online(m) && m.state.equals("studying"); }

    private JSONObject memberJson(Member m, Learner me) throws JSONException {
        return new JSONObject().put("user_id", m.who.id).put("name", m.who.name).put("character", m.who.character)
            .put("level", m.who.level()).put("state", m.state).put("subject", m.subject)
            .put("focus_seconds", m.focus).put("is_me", m.who == me).put("online", online(m));
    }

    /** The fields a preview and the full state share. */
    private JSONObject roomBase(Room r, Learner me, String membersKey) throws JSONException {
        List<Member> ms = new ArrayList<>(r.members.values());
        ms.sort(Comparator.comparing((Member m) -> !online(m)).thenComparing(m -> -m.focus));
        JSONArray arr = new JSONArray();
        for (Member m : ms) arr.put(memberJson(m, me));
        long goal = r.goalMinutes * 60L;
        return new JSONObject().put("id", r.id).put("name", r.name).put("emoji", r.emoji).put("subject", r.subject)
            .put("goal_minutes", r.goalMinutes).put("goal_progress", (int) Math.min(100, r.totalFocus * 100 / Math.max(1, goal)))
            .put("total_focus_seconds", r.totalFocus)
            .put("members_online", ms.stream().filter(this::online).count())
            .put("members_studying", ms.stream().filter(this::studying).count())
            .put("is_member", r.members.containsKey(me.id)).put(membersKey, arr);
    }

    private JSONObject roomState(Room r, Learner me) throws JSONException {
        Member mine = r.members.get(me.id);
        return roomBase(r, me, "members").put("goal_seconds", r.goalMinutes * 60L).put("members_count", r.members.size())
            .put("my_state", mine == null ? "idle" : mine.state).put("my_focus_seconds", mine == null ? 0 : mine.focus);
    }

    private JSONObject listRooms(Learner me) throws JSONException {
        JSONArray list = new JSONArray();
        List<Room> all = new ArrayList<>(rooms.values());
        for (int i = all.size() - 1; i >= 0; i--) list.put(roomBase(all.get(i), me, "participants"));
        LinkedHashSet<String> live = new LinkedHashSet<>();
        for (Room r : all) for (Member m : r.members.values()) if (studying(m)) live.add(m.who.id);
        return new JSONObject().put("rooms", list).put("live_students", live.size());
    }

    private JSONObject createRoom(Learner me, JSONObject b) throws JSONException {
        Room r = new Room();
        r.id = newId();
        r.name = str(b, "name", "");
        if (r.name.isEmpty()) throw new Fail(422, "اكتب اسم للروم.");
        r.emoji = str(b, "emoji", "📚");
        r.subject = str(b, "subject", "");
        int goal = b.optInt("goal_minutes", 60);
        r.goalMinutes = goal > 0 ? goal : 60;
        rooms.put(r.id, r);
        return roomState(join(me, r), me);
    }

    private Room join(Learner me, Room r) {
        Member m = r.members.computeIfAbsent(me.id, k -> {
            Member x = new Member();
            x.who = me;
            x.subject = r.subject;
            return x;
        });
        m.seen = me.seen;
        return r;
    }

    private JSONObject focus(Learner me, Room r, JSONObject b) throws JSONException {
        Member m = r.members.get(me.id);   // null after leaving: the seconds still count, no join
        int seconds = Math.max(0, b.optInt("seconds", 0));
        String state = str(b, "state", "idle");
        if (m != null) {
            m.state = state.equals("studying") || state.equals("break") ? state : "idle";
            m.subject = str(b, "subject", m.subject);
            m.focus += seconds;
        }
        int oldLevel = me.level();
        r.totalFocus += seconds;
        me.addFocus(seconds);
        me.rewardMissions();
        int level = me.level();
        return new JSONObject().put("room", roomState(r, me)).put("me", meJson(me))
            .put("level_up", level > oldLevel).put("level", level);
    }

    // ─── leaderboard and follows ──────────────────────────────────────

    private JSONObject leaderboard(Learner me, String scope) throws JSONException {
        if (scope.isEmpty()) scope = "weekly";
        if (!scope.equals("weekly") && !scope.equals("global") && !scope.equals("friends")) {
            throw new Fail(422, "نوع الترتيب ده مش معروف.");
        }
        List<Learner> who = new ArrayList<>();
        for (Learner l : learners.values()) if (!scope.equals("friends") || l == me || me.following.contains(l.id)) who.add(l);
        boolean global = scope.equals("global");
        who.sort(Comparator.comparingInt((Learner l) -> -(global ? l.xp : l.weeklyXp())).thenComparing(l -> l.name));
        JSONArray entries = new JSONArray();
        JSONObject mine = null;
        for (int i = 0; i < who.size(); i++) {
            JSONObject e = who.get(i).entry(i + 1, me);
            entries.put(e);
            if (who.get(i) == me) mine = e;
        }
        int week = LocalDate.now().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        return new JSONObject().put("scope", scope).put("entries", entries)
            .put("season", new JSONObject().put("name", "موسم الأسبوع " + week).put("number", week)).put("me", mine);
    }

    private JSONObject follow(Learner me, String userId, boolean on) throws JSONException {
        if (!learners.containsKey(userId)) throw new Fail(404, "المستخدم ده مش موجود.");
        if (userId.equals(me.id)) throw new Fail(422, "مينفعش تتابع نفسك.");
        if (on) me.following.add(userId);
        else me.following.remove(userId);
        return new JSONObject();
    }

    // ─── notebooks ────────────────────────────────────────────────────

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private static JSONObject notebookJson(Notebook n, boolean withContent) throws JSONException {
        String flat = n.content.replaceAll("\\s+", " ").strip();
        JSONObject o = new JSONObject().put("id", n.id).put("title", n.title).put("color", n.color)
            .put("preview", flat.length() > 120 ? flat.substring(0, 120) + "…" : flat)
            .put("updated_at", n.updated.format(ISO));
        if (withContent) o.put("content", n.content);
        return o;
    }

    private JSONObject listNotebooks(Learner me) throws JSONException {
        List<Notebook> mine = new ArrayList<>();
        for (Notebook n : notebooks.values()) if (n.owner.equals(me.id)) mine.add(n);
        mine.sort(Comparator.comparing((Notebook n) -> n.updated).reversed());
        JSONArray arr = new JSONArray();
        for (Notebook n : mine) arr.put(notebookJson(n, false));
        return new JSONObject().put("notebooks", arr);
    }

    private JSONObject createNotebook(Learner me, JSONObject b) throws JSONException {
        Notebook n = new Notebook();
        n.id = newId();
        n.owner = me.id;
        n.title = str(b, "title", "كشكول جديد");
        n.color = str(b, "color", "#FFCB69");
        n.updated = OffsetDateTime.now();
        notebooks.put(n.id, n);
        return notebookJson(n, true);
    }

    private JSONObject patchNotebook(Notebook n, JSONObject b) throws JSONException {
        if (b.has("title")) n.title = str(b, "title", n.title);
        if (b.has("content") && !b.isNull("content")) n.content = b.optString("content", "");
        n.updated = OffsetDateTime.now();
        return notebookJson(n, true);
    }

    // ─── tutor and notes ──────────────────────────────────────────────

    private JSONObject tutor(Learner me, JSONObject b) throws JSONException {
        Book book = book(me, str(b, "book_id", ""));
        String chapterId = str(b, "chapter_id", "");
        List<Chapter> scope = book.chapters;
        if (!chapterId.isEmpty()) {
            Chapter c = chapter(me, chapterId);
            if (c.book != book) throw new Fail(404, "الشابتر ده مش في الكتاب ده.");
            scope = List.of(c);
        }
        String message = str(b, "message", "");
        if (message.isEmpty()) throw new Fail(422, "اكتب سؤالك الأول.");
        if (!book.status.equals("ready")) {
            return new JSONObject().put("answer", "الكتاب لسه مش جاهز، فمقدرش أجاوب منه دلوقتي.").put("sources", new JSONArray());
        }
        List<Chapter> owners = new ArrayList<>();
        List<Books.Para> paras = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Chapter c : scope) {
            for (Books.Para p : c.paras) {
                owners.add(c);
                paras.add(p);
                texts.add(p.text());
            }
        }
        List<Integer> best = Books.bestMatches(texts, message, 3);
        JSONArray sources = new JSONArray();
        if (best.isEmpty()) {
            return new JSONObject().put("answer", "الكتاب ده مش بيتكلم عن الموضوع ده. جرّب تسأل بكلمات من الشباتر.")
                .put("sources", sources);
        }
        StringBuilder answer = new StringBuilder("ده اللي الكتاب بيقوله عن سؤالك:");
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (int i : best) {
            answer.append("\n\n").append(paras.get(i).text());
            Chapter c = owners.get(i);
            if (seen.add(c.id + "#" + paras.get(i).page())) {
                sources.put(new JSONObject().put("chapter_id", c.id).put("chapter_title", c.title).put("page", paras.get(i).page()));
            }
        }
        return new JSONObject().put("answer", answer.toString()).put("sources", sources);
    }

    private JSONObject notes(JSONObject b) throws JSONException {
        String text = str(b, "text", "");
        if (text.isEmpty()) throw new Fail(422, "اكتب نص الأول.");
        String out = Books.notes(text, str(b, "action", ""));
        if (out == null) throw new Fail(422, "العملية دي مش معروفة.");
        return new JSONObject().put("text", out);
    }

    // ─── transcription: a plain stand-in ──────────────────────────────
    // Speech recognition can't be had here, so this is NOT a transcription: a silent recording
    // gives "", any other gives a short text naming its length in seconds.

    private JSONObject transcribe(Req r) throws JSONException {
        Part file = multipart(r).get("file");
        if (file == null) throw new Fail(422, "مفيش تسجيل.");
        ByteBuffer w = ByteBuffer.wrap(file.data()).order(ByteOrder.LITTLE_ENDIAN);
        if (w.limit() < 12 || w.getInt(0) != 0x46464952 || w.getInt(8) != 0x45564157) {   // "RIFF" … "WAVE"
            throw new Fail(422, "التسجيل لازم يكون ملف WAV.");
        }
        int channels = 1, rate = 16000, bits = 16, dataAt = -1, dataLen = 0;
        for (int at = 12; at + 8 <= w.limit(); ) {
            int id = w.getInt(at), size = w.getInt(at + 4);
            if (id == 0x20746d66 && at + 24 <= w.limit()) {   // "fmt "
                channels = Math.max(1, w.getShort(at + 10));
                rate = Math.max(1, w.getInt(at + 12));
                bits = Math.max(8, w.getShort(at + 22));
            } else if (id == 0x61746164) {   // "data"
                dataAt = at + 8;
                dataLen = size <= 0 ? w.limit() - dataAt : Math.min(size, w.limit() - dataAt);
                break;
            }
            if (size < 0) break;
            at += 8 + size + (size & 1);
        }
        if (dataAt < 0) throw new Fail(422, "التسجيل لازم يكون ملف WAV.");
        int peak = 0;
        for (int i = dataAt; i + 1 < dataAt + dataLen && bits == 16; i += 2) peak = Math.max(peak, Math.abs(w.getShort(i)));
        for (int i = dataAt; i < dataAt + dataLen && bits == 8; i++) peak = Math.max(peak, Math.abs((w.get(i) & 0xff) - 128) * 256);
        double seconds = dataLen / (double) (rate * channels * (bits / 8));
        String text = peak < 328 ? "" : String.format(java.util.Locale.ROOT,
            "تسجيل مدته %.1f ثانية (تفريغ الصوت مش متاح في النسخة المحلية).", seconds);
        return new JSONObject().put("text", text);
    }
}
