// Replacement for the app's backend, for local runs and tests (not the real server).
// The text work behind it: reading an upload (PDF by page with PDFBox, DOCX from
// word/document.xml, anything else as UTF-8), splitting it into chapters, key concepts,
// quiz questions from the chapter's own sentences, the tutor's paragraph matching and the
// notes assistant.
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

final class Books {
    private Books() {}

    record Para(int index, String text, int page) {}
    record Section(String title, List<Para> paras) {}
    record Parsed(String sourceType, int pageCount, List<Section> sections, String summary, String difficulty,
                  int minutes) {}
    record Question(String q, List<String> options, int answer, String explanation, String concept, int page) {}

    private record Line(String text, int page) {}
    private record Block(String text, int page, boolean heading) {}

    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?؟…])\\s+|(?<=\\s[.!?؟…])(?=\\S)|\\n+");
    private static final Pattern HEADING_WORD = Pattern.compile(
        "^(chapter|unit|lesson|part|section|الفصل|فصل|الباب|باب|الوحدة|وحدة|الدرس|درس|المحاضرة|محاضرة)([\\s:.\\-–]|$).*",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final String END_PUNCT = ".,:;!?؟،؛…";
    private static final int WORDS_PER_PAGE = 300;

    /** PDFBox logs through java.util.logging; its font fallback notes are kept out of the console. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    private static final Set<String> STOP = new HashSet<>();
    static {
        PDFBOX_LOG.setLevel(Level.SEVERE);
        for (String w : ("the and for with that this what which from into about explain tell does how why are was were is "
                + "you your can please help understand mean means book chapter more some their there these those while where "
                + "would could should other being because before between through under above every after again also have has "
                + "had been they them then than such only most many much each when will shall may might must not but its our "
                + "out over very just like make made want know who whom whose here than same comes makes gives takes using used "
                + "called known based "
                + "في من على الى إلى عن مع هذا هذه ذلك تلك التي الذي الذين اللذين هو هي هم كان كانت يكون تكون ما ماذا لماذا "
                + "كيف ايه إيه يعني اشرح ساعدني أفهم افهم كتاب الكتاب شابتر عايز عاوز ممكن لو او أو ثم كل بعض أيضا ايضا أيضًا "
                + "حيث عندما كذلك لذلك هؤلاء بين حتى إذا اذا قد لقد لا لم لن إن ان أن انا أنا انت إنت مش ده دي دا اللي عشان "
                + "علشان ازاي إزاي فين امتى إمتى بتاع بتاعة يا وهو وهي وفي ومن وعلى فيه فيها منه منها عليه عليها به بها له لها "
                + "هناك هنا التى الذى بعد قبل عند غير خلال ضمن دون").split("\\s+")) {
            STOP.add(key(w));
        }
    }

    // ─── reading an upload ────────────────────────────────────────────

    /** pdf, docx or text, by the file's first bytes, else its name. */
    static String sourceType(String filename, byte[] data) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (startsWith(data, "%PDF") || (name.endsWith(".pdf") && !startsWith(data, "PK"))) return "pdf";
        if (startsWith(data, "PK") || name.endsWith(".docx")) return "docx";
        return "text";
    }

    static Parsed parse(String filename, byte[] data) throws IOException {
        List<Line> lines = new ArrayList<>();
        String type = sourceType(filename, data);
        int pages;
        if (type.equals("pdf")) {
            pages = readPdf(data, lines);
        } else if (type.equals("docx")) {
            readDocx(data, lines);
            pages = paginate(lines);
        } else {
            String text = new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "");
            long bad = text.chars().filter(c -> c == 0xFFFD || c == 0).count();
            if (bad > text.length() / 100) text = "";   // not text at all
            for (String l : text.split("\\r?\\n|\\r|\\f", -1)) lines.add(new Line(l, 0));
            pages = paginate(lines);
        }
        List<Section> sections = sections(blocks(lines));
        StringBuilder all = new StringBuilder();
        for (Section s : sections) for (Para p : s.paras()) all.append(p.text()).append('\n');
        int words = words(all.toString()).size();
        List<String> sents = sentences(all.toString());
        double perSentence = sents.isEmpty() ? 0 : (double) words / sents.size();
        String difficulty = perSentence < 12 ? "سهل" : perSentence < 20 ? "متوسط" : "صعب";
        int minutes = Math.max(1, (int) Math.ceil(words / 100.0));
        return new Parsed(type, Math.max(1, pages), sections, firstSentences(all.toString(), 2, 300), difficulty, minutes);
    }

    private static boolean startsWith(byte[] d, String magic) {
        byte[] m = magic.getBytes(StandardCharsets.ISO_8859_1);
        return d.length >= m.length && Arrays.equals(Arrays.copyOf(d, m.length), m);
    }

    private static int readPdf(byte[] data, List<Line> out) throws IOException {
        try (PDDocument doc = PDDocument.load(data)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            stripper.setParagraphStart("\n");   // a blank line before each paragraph PDFBox detects
            stripper.setPageEnd("\f");
            String[] pages = stripper.getText(doc).split("\f", -1);
            for (int p = 1; p <= pages.length; p++) {
                for (String l : pages[p - 1].split("\\r?\\n", -1)) out.add(new Line(l, p));
                out.add(new Line("", p));   // a page ends a paragraph
            }
            return doc.getNumberOfPages();
        }
    }

    private static void readDocx(byte[] data, List<Line> out) throws IOException {
        String xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("word/document.xml")) {
                    xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    break;
                }
            }
        }
        if (xml == null) throw new IOException("no word/document.xml");
        Matcher para = Pattern.compile("<w:p[ >].*?</w:p>", Pattern.DOTALL).matcher(xml);
        Pattern run = Pattern.compile("<w:t(?:\\s[^>]*)?>(.*?)</w:t>|<w:(?:tab|br|cr)\\b[^>]*/>", Pattern.DOTALL);
        Pattern style = Pattern.compile("<w:pStyle w:val=\"([^\"]*)\"");
        while (para.find()) {
            String p = para.group();
            StringBuilder sb = new StringBuilder();
            Matcher r = run.matcher(p);
            while (r.find()) sb.append(r.group(1) == null ? " " : unescape(r.group(1)));
            Matcher st = style.matcher(p);
            boolean heading = st.find() && st.group(1).toLowerCase(Locale.ROOT).matches(".*(heading|title|عنوان).*");
            String t = sb.toString().strip();
            if (!t.isEmpty()) out.add(new Line(heading ? "# " + t : t, 0));
            out.add(new Line("", 0));
        }
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Pages for formats without them: one page per WORDS_PER_PAGE words. */
    private static int paginate(List<Line> lines) {
        int seen = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            lines.set(i, new Line(l.text(), 1 + seen / WORDS_PER_PAGE));
            seen += words(l.text()).size();
        }
        return 1 + Math.max(0, seen - 1) / WORDS_PER_PAGE;
    }

    // ─── paragraphs and chapters ──────────────────────────────────────

    private static List<Block> blocks(List<Line> lines) {
        List<Block> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int page = 1, count = 0;
        for (Line l : lines) {
            String t = l.text().replaceAll("\\s+", " ").strip();
            boolean strong = !t.isEmpty() && (t.startsWith("#")
                || (HEADING_WORD.matcher(t).matches() && t.length() <= 100 && words(t).size() <= 12));
            if (t.isEmpty() || strong) {
                flush(out, cur, page, count);
                count = 0;
                if (strong) out.add(new Block(t.replaceFirst("^#+\\s*", ""), l.page(), true));
                continue;
            }
            if (cur.length() == 0) page = l.page();
            else if (cur.charAt(cur.length() - 1) == '-' && Character.isLowerCase(t.charAt(0))) cur.setLength(cur.length() - 1);
            else cur.append(' ');
            cur.append(t);
            count++;
        }
        flush(out, cur, page, count);
        return out;
    }

    /** Ends a paragraph; a lone short line without closing punctuation is a heading. */
    private static void flush(List<Block> out, StringBuilder cur, int page, int lineCount) {
        if (cur.length() == 0) return;
        String t = cur.toString();
        cur.setLength(0);
        int n = words(t).size();
        boolean heading = lineCount == 1 && n >= 1 && n <= 8 && t.length() <= 70
            && END_PUNCT.indexOf(t.charAt(t.length() - 1)) < 0 && !t.matches("^[-•*·\\d].*");
        if (heading || n <= 120) {
            out.add(new Block(t, page, heading));
            return;
        }
        StringBuilder part = new StringBuilder();   // long paragraphs are cut at sentences, ~80 words each
        for (String s : sentences(t)) {
            if (part.length() > 0 && words(part.toString()).size() + words(s).size() > 80) {
                out.add(new Block(part.toString(), page, false));
                part.setLength(0);
            }
            if (part.length() > 0) part.append(' ');
            part.append(s);
        }
        if (part.length() > 0) out.add(new Block(part.toString(), page, false));
    }

    private static List<Section> sections(List<Block> blocks) {
        List<String> titles = new ArrayList<>();
        List<List<Block>> bodies = new ArrayList<>();
        String pending = null;
        List<Block> cur = null;
        for (Block b : blocks) {
            if (b.heading()) {
                cur = null;
                pending = pending == null ? b.text() : pending + " · " + b.text();
            } else {
                if (cur == null) {
                    cur = new ArrayList<>();
                    bodies.add(cur);
                    titles.add(pending);
                    pending = null;
                }
                cur.add(b);
            }
        }
        long headed = titles.stream().filter(t -> t != null).count();
        List<Section> out = new ArrayList<>();
        if (headed >= 2) {
            for (int i = 0; i < bodies.size(); i++) {
                out.add(new Section(titles.get(i) == null ? "مقدمة" : titles.get(i), paras(bodies.get(i))));
            }
            return out;
        }
        List<Block> all = new ArrayList<>();   // no real headings: even runs of paragraphs
        bodies.forEach(all::addAll);
        if (all.isEmpty()) return out;
        int runs = Math.min(12, (all.size() + 7) / 8);
        int size = (all.size() + runs - 1) / runs;
        for (int i = 0, n = 1; i < all.size(); i += size, n++) {
            List<Block> run = all.subList(i, Math.min(all.size(), i + size));
            List<String> first = words(run.get(0).text());
            String lead = String.join(" ", first.subList(0, Math.min(5, first.size())));
            out.add(new Section("الجزء " + n + ": " + lead + (first.size() > 5 ? "…" : ""), paras(run)));
        }
        return out;
    }

    private static List<Para> paras(List<Block> blocks) {
        List<Para> out = new ArrayList<>();
        for (Block b : blocks) out.add(new Para(out.size(), b.text(), Math.max(1, b.page())));
        return out;
    }

    // ─── words, sentences, concepts ───────────────────────────────────

    /** The form words are compared in: lower case, no diacritics, one alef, ya and ta marbuta. */
    static String key(String w) {
        String s = Normalizer.normalize(w.toLowerCase(Locale.ROOT), Normalizer.Form.NFC);
        return s.replaceAll("\\p{M}", "").replaceAll("[أإآ]", "ا").replace('ى', 'ي').replace('ة', 'ه');
    }

    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) out.add(m.group());
        return out;
    }

    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : SENTENCE_END.split(text.strip())) if (!s.isBlank()) out.add(s.strip());
        return out;
    }

    static String firstSentences(String text, int n, int maxChars) {
        List<String> s = sentences(text);
        String out = String.join(" ", s.subList(0, Math.min(n, s.size())));
        if (out.length() <= maxChars) return out;
        int cut = out.lastIndexOf(' ', maxChars);
        return out.substring(0, cut > 0 ? cut : maxChars) + "…";
    }

    private static boolean isTerm(String w) {
        String k = key(w);
        return k.length() >= 5 && !STOP.contains(k);
    }

    /** Long words by frequency (ties: first seen), each in the form it first appeared in. */
    static List<String> terms(String text) {
        Map<String, int[]> count = new LinkedHashMap<>();   // key -> {count, first position}
        Map<String, String> shown = new HashMap<>();
        int pos = 0;
        for (String w : words(text)) {
            pos++;
            if (!isTerm(w)) continue;
            String k = key(w);
            shown.putIfAbsent(k, w);
            int p = pos;
            count.computeIfAbsent(k, x -> new int[]{0, p})[0]++;
        }
        List<String> keys = new ArrayList<>(count.keySet());
        keys.sort(Comparator.<String>comparingInt(k -> -count.get(k)[0]).thenComparingInt(k -> count.get(k)[1]));
        List<String> out = new ArrayList<>();
        for (String k : keys) out.add(shown.get(k));
        return out;
    }

    static String join(List<Para> paras) {
        StringBuilder sb = new StringBuilder();
        for (Para p : paras) sb.append(sb.length() == 0 ? "" : "\n\n").append(p.text());
        return sb.toString();
    }

    // ─── quizzes ──────────────────────────────────────────────────────

    private record Candidate(String sentence, int page, List<String> present) {}

    /**
     * Up to count fill-in-the-blank questions from the chapter's sentences. A key concept is
     * blanked out; easy takes short sentences, the most frequent concept and far-off distractors,
     * hard takes long sentences, a rarer concept and distractors close to the answer.
     */
    static List<Question> quiz(List<Para> paras, List<String> bookTerms, String difficulty, int count, Random rnd) {
        List<String> ranked = terms(join(paras));
        List<String> top = ranked.subList(0, Math.min(12, ranked.size()));
        List<Candidate> cands = new ArrayList<>();
        for (Para p : paras) {
            for (String s : sentences(p.text())) {
                List<String> ws = words(s);
                if (ws.size() < 5) continue;
                Set<String> keys = new HashSet<>();
                for (String w : ws) keys.add(key(w));
                List<String> present = new ArrayList<>();
                for (String t : top) if (keys.contains(key(t))) present.add(t);
                if (!present.isEmpty()) cands.add(new Candidate(s, p.page(), present));
            }
        }
        boolean easy = "easy".equals(difficulty), hard = "hard".equals(difficulty);
        if (easy) cands.sort(Comparator.comparingInt(c -> c.sentence().length()));
        if (hard) cands.sort(Comparator.comparingInt(c -> -c.sentence().length()));

        List<String> pool = new ArrayList<>(ranked);
        for (String t : bookTerms) if (pool.stream().noneMatch(x -> key(x).equals(key(t)))) pool.add(t);

        List<Question> out = new ArrayList<>();
        Set<String> usedAnswers = new HashSet<>(), usedSentences = new HashSet<>();
        // Sentences holding two key terms come first (one is asked, the other names the topic),
        // then new answers, then anything left.
        for (int pass = 0; pass < 3; pass++) {
            for (Candidate c : cands) {
                if (out.size() >= count) return out;
                String answer = hard ? c.present().get(c.present().size() - 1) : c.present().get(0);
                if (usedSentences.contains(c.sentence()) || (pass < 2 && usedAnswers.contains(key(answer)))
                    || (pass == 0 && c.present().size() < 2)) continue;
                Question q = question(c, answer, pool, ranked, easy, hard, rnd);
                if (q == null) continue;
                out.add(q);
                usedSentences.add(c.sentence());
                usedAnswers.add(key(answer));
            }
        }
        return out;
    }

    private static Question question(Candidate c, String answer, List<String> pool, List<String> ranked,
                                     boolean easy, boolean hard, Random rnd) {
        Set<String> inSentence = new HashSet<>();
        for (String w : words(c.sentence())) inSentence.add(key(w));
        List<String> others = new ArrayList<>();
        for (String t : pool) if (!inSentence.contains(key(t))) others.add(t);
        if (others.isEmpty()) return null;
        int at = ranked.indexOf(answer);
        if (hard) {
            others.sort(Comparator.comparingInt((String t) -> Math.abs(rank(pool, t) - at))
                .thenComparingInt(t -> Math.abs(t.length() - answer.length())));
        } else if (easy) {
            Collections.reverse(others);   // the rarest words of the chapter first
            List<String> tail = new ArrayList<>(others.subList(0, Math.min(others.size(), 6)));
            Collections.shuffle(tail, rnd);
            others = tail;
        } else {
            Collections.shuffle(others, rnd);
        }
        List<String> options = new ArrayList<>(others.subList(0, Math.min(3, others.size())));
        options.add(answer);
        Collections.shuffle(options, rnd);

        Matcher m = WORD.matcher(c.sentence());   // blank out the first occurrence of the answer
        String blanked = c.sentence();
        while (m.find()) {
            if (key(m.group()).equals(key(answer))) {
                blanked = c.sentence().substring(0, m.start()) + "_____" + c.sentence().substring(m.end());
                break;
            }
        }
        // The concept is the topic of the sentence (another key term in it, else blank), so it
        // does not give the blanked answer away.
        String concept = "";
        for (String t : c.present()) if (!key(t).equals(key(answer))) { concept = t; break; }
        return new Question("كمّل الجملة: " + blanked, options, options.indexOf(answer), c.sentence(), concept, c.page());
    }

    private static int rank(List<String> pool, String t) {
        int i = pool.indexOf(t);
        return i < 0 ? pool.size() : i;
    }

    // ─── tutor ────────────────────────────────────────────────────────

    private static Set<String> stems(String text) {
        Set<String> out = new HashSet<>();
        for (String w : words(text)) {
            String k = key(w);
            if (k.length() < 3 || STOP.contains(k)) continue;
            k = k.replaceFirst("^(وال|بال|فال|كال|لل|ال)(?=...)", "");
            if (k.length() > 4 && k.endsWith("s")) k = k.substring(0, k.length() - 1);
            out.add(k);
        }
        return out;
    }

    /** Indexes of the texts sharing the most words with the message (best first, at most max). */
    static List<Integer> bestMatches(List<String> texts, String message, int max) {
        Set<String> asked = stems(message);
        int[] score = new int[texts.size()];
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            Set<String> s = stems(texts.get(i));
            s.retainAll(asked);
            score[i] = s.size();
            if (score[i] > 0) hits.add(i);
        }
        hits.sort(Comparator.comparingInt((Integer i) -> -score[i]).thenComparingInt(i -> i));
        return hits.subList(0, Math.min(max, hits.size()));
    }

    // ─── notes assistant ──────────────────────────────────────────────

    /** summarize, bullets, improve or explain; null for an unknown action. */
    static String notes(String text, String action) {
        List<String> s = sentences(text);
        switch (action) {
            case "summarize": {
                int k = Math.min(3, Math.max(1, (s.size() + 2) / 3));
                return String.join(" ", s.subList(0, Math.min(k, s.size())));
            }
            case "bullets": {
                StringBuilder sb = new StringBuilder();
                for (String x : s) sb.append(sb.length() == 0 ? "" : "\n").append("• ").append(x);
                return sb.toString();
            }
            case "improve": return improve(text);
            case "explain": {
                // The reader puts the book and chapter lines before the paragraph: context, not text.
                text = text.replaceFirst("^الكتاب: .*\nالفصل: .*\n\n", "");
                s = sentences(text);
                StringBuilder sb = new StringBuilder();
                List<String> ts = terms(text);
                for (String t : ts.subList(0, Math.min(5, ts.size()))) {
                    for (String x : s) {
                        if (words(x).stream().anyMatch(w -> key(w).equals(key(t)))) {
                            sb.append(sb.length() == 0 ? "" : "\n").append("• ").append(t).append(": ").append(x);
                            break;
                        }
                    }
                }
                return sb.length() == 0 ? "النص قصير ومفيهوش مفاهيم كفاية نشرحها." : sb.toString();
            }
            default: return null;
        }
    }

    private static String improve(String text) {
        StringBuilder out = new StringBuilder();
        for (String para : text.strip().split("\\n\\s*\\n")) {
            StringBuilder p = new StringBuilder();
            for (String line : para.split("\\n")) {
                String t = line.replaceAll("[ \\t]+", " ").strip()
                    .replaceAll("\\s+([.,!?;:،؛؟])", "$1")
                    .replaceAll("([.,!?;:،؛؟])(?=[\\p{L}])", "$1 ")
                    .replaceAll("([.!?؟])\\1+", "$1");
                Matcher m = Pattern.compile("(^|[.!?؟]\\s)(\\p{Ll})").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2).toUpperCase(Locale.ROOT)));
                m.appendTail(sb);
                t = sb.toString();
                if (words(t).size() >= 4 && END_PUNCT.indexOf(t.charAt(t.length() - 1)) < 0) t += ".";
                if (!t.isEmpty()) p.append(p.length() == 0 ? "" : "\n").append(t);
            }
            if (p.length() > 0) out.append(out.length() == 0 ? "" : "\n\n").append(p);
        }
        return out.toString();
    }
}
