/*
 * FeedServer: a stand-in for the vendor's `feeds/ng` service, for local runs and tests of the news
 * reader. Plain JDK 17, no dependencies. Start it from the repository root:
 *
 *     java stubs/FeedServer.java [port] [stateDir]        (defaults: 8080, stubs/data/state)
 *
 * and point the reader's server address at 127.0.0.1:<port>. It listens on 127.0.0.1 only.
 * Read-only data: stubs/data/tree.txt (folders and feeds a new account starts with) and the RSS 2.0
 * files in stubs/data/feeds/. State, kept across restarts: accounts/<user>.properties (credential,
 * tree, read/later state, sessions, continuation pages), articles.txt (article ids) and outbox.txt
 * (articles sent with request 41).
 * Endpoints: channel (requests 19-30), content (35/36) and mail (41); anything else gets an <error>.
 * Every reply is HTTP 200 with a gzip body that has no stored blocks, the exact headers
 * Content-Length and Content-Uncompressed, and the reader's own XML dialect.
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FeedServer {

    static Path dataDir, stateDir;
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Feed> feeds = new HashMap<>();       // by file name in data/feeds
    static final Map<String, Integer> ids = new HashMap<>();      // file + "\t" + guid -> article id
    static final Set<Integer> usedIds = new HashSet<>();
    static final Random random = new Random();

    static class Account {
        String user, epw, tree;                                   // tree: a copy of data/tree.txt
        int rev = 1, seq;
        Set<Integer> read = new TreeSet<>(), later = new TreeSet<>();
        Map<String, Sess> sessions = new LinkedHashMap<>();
        Map<String, String> remains = new LinkedHashMap<>();      // key -> session + ":" + feedId.articleId,...
    }

    static class Sess {                                           // one per session token handed out
        long used;
        Set<Integer> sent = new TreeSet<>(), pending = new TreeSet<>();   // delivered; read elsewhere since
    }

    static class Node {                                           // a folder or a subscription
        int id;
        String file, label;
        List<Node> feeds = new ArrayList<>();
    }

    static class Feed {
        String title = "", link = "";
        long mtime = -1;
        List<Art> items = new ArrayList<>();
    }

    static class Art {
        int id;
        long date;
        String title, link, author, desc, story, enclosure;       // all but link and enclosure in markup
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        dataDir = Files.isDirectory(Path.of("stubs/data")) ? Path.of("stubs/data") : Path.of("data");
        stateDir = args.length > 1 ? Path.of(args[1]) : dataDir.resolve("state");
        Files.createDirectories(stateDir.resolve("accounts"));
        loadState();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("FeedServer on http://127.0.0.1:" + port + "/feeds/ng  data=" + dataDir + " state=" + stateDir);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    //-- HTTP ---------------------------------------------------------------------------------------

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] parts = line.split(" ");
            int length = 0;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(h.substring(c + 1).trim());
                }
            }
            String body = new String(in.readNBytes(length), ISO_8859_1);
            byte[] reply;
            synchronized (LOCK) {
                reply = handle(parts.length > 1 ? parts[1] : "/", body);
            }
            byte[] gz = gzip(reply);
            ByteArrayOutputStream all = new ByteArrayOutputStream();   // headers and body in one write
            all.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + gz.length
                    + "\r\nContent-Uncompressed: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            all.write(gz);
            s.getOutputStream().write(all.toByteArray());
            s.getOutputStream().flush();
        } catch (Exception e) {
            System.out.println("connection failed: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /** A query or form body: fields split on '&', then at the first '='; the first of repeated names wins. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String field : raw.split("&")) {
            int eq = field.indexOf('=');
            String name = eq < 0 ? field : field.substring(0, eq);
            if (!field.isEmpty()) m.putIfAbsent(name, eq < 0 ? "" : decode(field.substring(eq + 1), name.equals("epw")));
        }
        return m;
    }

    /** %XX to bytes, '+' to a space (not in the base64 epw), then UTF-8, or ISO-8859-1 if that fails. */
    static String decode(String v, boolean keepPlus) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '%' && i + 2 < v.length() && Character.digit(v.charAt(i + 1), 16) >= 0
                    && Character.digit(v.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(v.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(c == '+' && !keepPlus ? ' ' : c);
            }
        }
        try {
            return UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return new String(b.toByteArray(), ISO_8859_1);
        }
    }

    //-- Requests -----------------------------------------------------------------------------------

    static byte[] handle(String target, String body) throws IOException {
        int qm = target.indexOf('?');
        String path = qm < 0 ? target : target.substring(0, qm);
        Map<String, String> q = parseForm(qm < 0 ? "" : target.substring(qm + 1)), f = parseForm(body);
        String ep = path.startsWith("/feeds/ng") ? path.substring(9).replaceFirst("^/", "") : path;
        String user = q.getOrDefault("user", ""), reply;
        if (!ep.equals("channel") && !ep.equals("content") && !ep.equals("mail")) {
            reply = error("This server does not offer '" + ep + "'");
        } else {
            String problem = authenticate(user, f.getOrDefault("epw", ""));
            Account a = accounts.get(user);
            if (ep.equals("content")) {
                reply = problem != null ? "FULL_STORY_FAILED" + problem : content(a, f);
            } else if (problem != null) {
                reply = error(problem);
            } else {
                reply = ep.equals("mail") ? mail(a, q, f) : channel(a, f);
            }
            if (problem == null) saveAccount(a);
        }
        System.out.println(Instant.now() + " " + ep + " user=" + user + " device=" + q.get("device")
                + " tokens=" + f.get("tokens") + (f.containsKey("remain") ? " remain=" + f.get("remain") : "")
                + (f.containsKey("feedread") ? " feedread=" + f.get("feedread") : "") + " -> " + reply.length()
                + " chars" + (reply.contains("<error>") || reply.startsWith("FULL_STORY_FAILED") ? " (failure)" : ""));
        return reply.getBytes(UTF_8);
    }

    static String error(String text) {
        return "<freenews><error>" + cdata(plain(text)) + "</error></freenews>";
    }

    /** Trust on first use: a new user name is bound to the first epw credential it comes with. */
    static String authenticate(String user, String epw) throws IOException {
        if (user.isEmpty() || user.equals("f2_first_time")) {
            return "No account is set up. Enter your user name and password in Settings.";
        }
        Account a = accounts.get(user);
        if (a == null) {
            if (epw.isEmpty()) return "A password is required";
            a = new Account();
            a.user = user;
            a.epw = epw;
            a.tree = Files.readString(dataDir.resolve("tree.txt"));
            accounts.put(user, a);
            System.out.println("new account " + user);
        } else if (!a.epw.equals(epw)) {
            return "Invalid user name or password";
        }
        return null;
    }

    /** The account's folders, each with its subscriptions, from the lines "folder <id> <label>" and "feed <id> <file> [<label>]". */
    static List<Node> tree(Account a) {
        List<Node> folders = new ArrayList<>();
        for (String line : a.tree.split("\n")) {
            String[] w = line.trim().split("\\s+", 4);
            if (w.length < 3 || w[0].startsWith("#")) continue;
            Node n = new Node();
            n.id = parseInt(w[1]);
            if (w[0].equals("folder")) {
                n.label = line.trim().split("\\s+", 3)[2];
                folders.add(n);
            } else if (w[0].equals("feed") && !folders.isEmpty()) {
                n.file = w[2];
                n.label = w.length > 3 ? w[3] : null;
                folders.get(folders.size() - 1).feeds.add(n);
            }
        }
        return folders;
    }

    static Map<Integer, Node> subscriptions(Account a) {
        Map<Integer, Node> m = new LinkedHashMap<>();
        for (Node folder : tree(a)) {
            for (Node n : folder.feeds) m.put(n.id, n);
        }
        return m;
    }

    //-- channel (19-30) ----------------------------------------------------------------------------

    static String channel(Account a, Map<String, String> f) {
        Map<Integer, Node> subs = subscriptions(a);
        int days = parseInt(f.get("t")), maxItems = parseInt(f.get("maxitems")), maxSize = parseInt(f.get("maxsize"));
        long minDate = days > 0 ? Instant.now().getEpochSecond() - days * 86400L : 0;

        // tokens: "-1,<session>;" then "<articleId>,r|u|c|n|d;" entries or, in request 23, "<feedId>,<token>;"
        String[] entries = f.getOrDefault("tokens", "").split(";");
        String sid = entries[0].startsWith("-1,") ? entries[0].substring(3) : "";
        Sess s = a.sessions.get(sid);
        if (s == null) {                                          // empty or unknown: a new session
            sid = "s" + Long.toString(random.nextLong() >>> 24, 36);
            a.sessions.put(sid, s = new Sess());
            while (a.sessions.size() > 8) {
                a.sessions.remove(Collections.min(a.sessions.keySet(), Comparator.comparingLong(k -> a.sessions.get(k).used)));
            }
        }
        s.used = System.currentTimeMillis();
        List<Node> only = new ArrayList<>();
        for (int i = 1; i < entries.length; i++) {
            Matcher m = Pattern.compile("(\\d+),([rucnd]|\\d*)").matcher(entries[i].trim());
            if (!m.matches()) continue;                           // e.g. an op value echoed in the title
            int id = parseInt(m.group(1));
            switch (m.group(2)) {
                case "r": markRead(a, s, id); break;
                case "d": markRead(a, s, id); a.later.remove(id); break;      // deleted on the device
                case "c": a.later.add(id); break;
                case "n": a.later.remove(id); break;
                case "u": a.read.remove(id); a.sessions.values().forEach(o -> o.pending.remove(id)); break;
                default:
                    Node n = subs.get(id);
                    if (n == null) break;
                    only.add(n);
                    if (m.group(2).isEmpty()) {                   // empty feed token: send that feed again
                        for (Art art : feed(n.file).items) s.sent.remove(art.id);
                    }
            }
        }
        // feedread: one feed (request 29) or a list (request 30); every article of those feeds is read
        for (String fid : f.getOrDefault("feedread", "").split("\\D+")) {
            Node n = subs.get(parseInt(fid));
            if (n != null) {
                for (Art art : feed(n.file).items) markRead(a, s, art.id);
            }
        }

        StringBuilder out = new StringBuilder();
        List<int[]> queue = new ArrayList<>();                    // {feedId, articleId} in page order
        if (f.containsKey("remain")) {                            // continuation page: bare root, no bookmarks
            out.append("<freenews>");
            String chain = a.remains.remove(f.get("remain"));
            if (chain != null && chain.startsWith(sid + ":")) {
                for (String pair : chain.substring(sid.length() + 1).split(",")) {
                    String[] p = pair.split("\\.");
                    int fid = parseInt(p[0]), id = p.length > 1 ? parseInt(p[1]) : 0;
                    if (subs.containsKey(fid) && !a.read.contains(id) && !s.sent.contains(id)) queue.add(new int[] {fid, id});
                }
            }
        } else {
            out.append("<freenews status=\"ok\" session=\"").append(sid).append("\" rev=\"").append(a.rev).append("\"><bookmarks>");
            for (Node folder : tree(a)) {
                out.append("<bookmark id=\"").append(folder.id).append("\"><title>").append(cdata(plain(folder.label))).append("</title>");
                for (Node n : folder.feeds) {
                    Feed fd = feed(n.file);
                    int unread = 0;
                    for (Art art : fd.items) {
                        if (!a.read.contains(art.id) && art.date >= minDate) unread++;
                    }
                    String label = n.label != null ? n.label : fd.title.isEmpty() ? n.file : fd.title;
                    out.append("<feed id=\"").append(n.id).append("\" unread=\"").append(unread).append("\"><title>")
                            .append(cdata(plain(label))).append("</title><link>").append(fd.link).append("</link></feed>");
                }
                out.append("</bookmark>");
            }
            out.append("</bookmarks>");
            if (!s.pending.isEmpty()) {
                out.append("<read>").append(join(s.pending)).append("</read>");
                s.pending.clear();
            }
            if (f.keySet().stream().anyMatch(k -> k.matches("feed(add|type|delete|name)|cat(add|delete|name)|clip"))) {
                out.append("<error>Changing feeds and folders is not offered by this server</error>");
            }
            // per feed the newest maxitems unread articles, less those this session already has, oldest first
            for (Node n : only.isEmpty() ? subs.values() : only) {
                List<Art> pick = new ArrayList<>();
                for (Art art : feed(n.file).items) {
                    if (!a.read.contains(art.id) && art.date >= minDate) pick.add(art);
                }
                pick.sort(Comparator.comparingInt((Art x) -> -x.id));
                pick = new ArrayList<>(pick.subList(0, maxItems > 0 ? Math.min(maxItems, pick.size()) : pick.size()));
                Collections.reverse(pick);
                for (Art art : pick) {
                    if (!s.sent.contains(art.id)) queue.add(new int[] {n.id, art.id});
                }
            }
        }

        // the channels, cut at an item boundary where the page would pass maxsize KB; the rest is kept
        int budget = (maxSize > 0 ? maxSize : 85) * 1024, size = out.toString().getBytes(UTF_8).length + 32;
        int items = 0, i = 0;
        List<Node> channels = new ArrayList<>(only);
        for (int[] e : queue) {
            if (!channels.contains(subs.get(e[0]))) channels.add(subs.get(e[0]));
        }
        for (Node n : channels) {
            StringBuilder ch = new StringBuilder();
            for (; i < queue.size() && queue.get(i)[0] == n.id; i++) {
                Art art = article(n.file, queue.get(i)[1]);
                String xml = art == null ? "" : item(art);
                int bytes = xml.getBytes(UTF_8).length;
                if (items > 0 && size + bytes + 64 > budget) break;
                ch.append(xml);
                size += bytes;
                items++;
                s.sent.add(queue.get(i)[1]);
            }
            if (ch.length() > 0 || only.contains(n)) {            // request 23 always gets its channel
                int token = 0;
                for (Art art : feed(n.file).items) {
                    if (s.sent.contains(art.id)) token = Math.max(token, art.id);
                }
                out.append("<channel id=\"").append(n.id).append("\" token=\"").append(token > 0 ? "" + token : "")
                        .append("\">").append(ch).append("</channel>");
                size += 48;
            }
            if (i < queue.size() && queue.get(i)[0] == n.id) break;   // the page is full
        }
        if (i < queue.size()) {
            StringBuilder rest = new StringBuilder(sid + ":");
            for (int[] e : queue.subList(i, queue.size())) rest.append(e[0]).append('.').append(e[1]).append(',');
            String key = "c." + (++a.seq);
            a.remains.put(key, rest.toString());
            while (a.remains.size() > 20) a.remains.remove(a.remains.keySet().iterator().next());
            out.append("<remain>").append(key).append("</remain>");
        }
        return out.append("</freenews>").toString();
    }

    /** Marks an article read for the account; other sessions that have it get it in their next <read>. */
    static void markRead(Account a, Sess s, int id) {
        if (!a.read.add(id)) return;
        for (Sess o : a.sessions.values()) {
            if (o != s && o.sent.contains(id)) o.pending.add(id);
        }
    }

    static String item(Art art) {
        return "<item id=\"" + art.id + "\" read=\"false\"><title>" + cdata(art.title) + "</title><link>" + art.link
                + "</link><description>" + cdata(art.desc) + "</description><date>" + art.date + "</date><author>"
                + cdata(art.author) + "</author><enclosure>" + art.enclosure + "</enclosure></item>";
    }

    static String cdata(String v) {
        return v.isEmpty() ? "" : "<![CDATA[" + v.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    static Art article(String file, int id) {
        for (Art art : feed(file).items) {
            if (art.id == id) return art;
        }
        return null;
    }

    //-- content (35/36) and mail (41) --------------------------------------------------------------

    /** The full story of the article with this link, looked for in feed f first, then in all of the account's feeds. */
    static String content(Account a, Map<String, String> f) {
        String url = f.getOrDefault("url", "");
        Map<Integer, Node> subs = subscriptions(a);
        List<Node> order = new ArrayList<>(subs.values());
        if (subs.containsKey(parseInt(f.get("f")))) order.add(0, subs.get(parseInt(f.get("f"))));
        for (Node n : order) {
            for (Art art : feed(n.file).items) {
                if (art.link.equals(url) && !art.story.isEmpty()) return art.story;
            }
        }
        return "FULL_STORY_FAILEDThe full story could not be retrieved.";
    }

    static String mail(Account a, Map<String, String> q, Map<String, String> f) throws IOException {
        String to = f.getOrDefault("address", "").trim();
        if (to.isEmpty()) return error("Enter an e-mail address or phone number to send to");
        StringBuilder r = new StringBuilder("--- " + Instant.now() + " from " + a.user + " (device " + q.get("device") + ")\n");
        for (String k : new String[] {"address", "msg", "title", "url", "f", "d"}) {
            r.append(k).append(": ").append(f.getOrDefault(k, "").replace("\n", "\n  ")).append('\n');
        }
        Files.writeString(stateDir.resolve("outbox.txt"), r, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "<freenews><message>" + cdata(plain("Article sent to " + (to.equals(".me") ? "yourself" : to))) + "</message></freenews>";
    }

    //-- Feeds --------------------------------------------------------------------------------------

    /** The parsed feed file, read again when its modification time changes; new items get ids. */
    static Feed feed(String file) {
        Path p = dataDir.resolve("feeds").resolve(file);
        Feed old = feeds.computeIfAbsent(file, k -> new Feed());
        try {
            long mtime = Files.getLastModifiedTime(p).toMillis();
            if (mtime == old.mtime) return old;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element channel = child(dbf.newDocumentBuilder().parse(p.toFile()).getDocumentElement(), "channel");
            Feed fd = new Feed();
            fd.mtime = mtime;
            fd.title = text(channel, "title").trim();
            fd.link = Objects.toString(url(text(channel, "link"), ""), "");
            for (Element e : children(channel, "item")) {
                Art art = new Art();
                art.link = Objects.toString(url(text(e, "link"), ""), "");
                art.date = date(text(e, "pubDate"));
                String guid = text(e, "guid").trim();
                String key = file + "\t" + (!guid.isEmpty() ? guid : !art.link.isEmpty() ? art.link : text(e, "title").trim());
                Integer id = ids.get(key);
                if (id == null) {                                 // publication second, bumped to the next free one
                    long v = art.date > 0 && art.date < Integer.MAX_VALUE - 100000 ? art.date : Instant.now().getEpochSecond();
                    while (usedIds.contains((int) v)) v++;
                    ids.put(key, id = (int) v);
                    usedIds.add(id);
                    Files.writeString(stateDir.resolve("articles.txt"), id + "\t" + key.replaceAll("[\r\n]", " ") + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                art.id = id;
                art.date = art.date > 0 ? art.date : id;
                art.title = plain(text(e, "title"));
                String author = text(e, "author");                // "mail (Name)" or a name; else dc:creator
                Matcher m = Pattern.compile("\\((.*)\\)").matcher(author);
                art.author = plain(m.find() ? m.group(1) : !author.isEmpty() ? author : text(e, "dc:creator"));
                art.desc = markup(text(e, "description"), art.link, 8000);
                String full = text(e, "content:encoded");
                art.story = markup(full.isEmpty() ? text(e, "description") : full, art.link, 30000);
                Element enc = child(e, "enclosure");
                art.enclosure = enc == null ? "" : Objects.toString(url(enc.getAttribute("url"), ""), "");
                fd.items.add(art);
            }
            feeds.put(file, fd);
            return fd;
        } catch (Exception ex) {
            if (old.mtime != -2) System.out.println("cannot read feed " + p + ": " + ex);
            old.mtime = -2;
            return old;
        }
    }

    static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<>();
        for (org.w3c.dom.Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && ((Element) c).getTagName().equals(name)) l.add((Element) c);
        }
        return l;
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent();
    }

    /** An RSS pubDate (RFC 822) as UTC seconds, 0 if missing or unreadable. */
    static long date(String s) {
        try {
            return ZonedDateTime.parse(s.trim().replaceFirst("^[A-Za-z]+,\\s*", ""), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            return 0;
        }
    }

    //-- Text into the reader's markup --------------------------------------------------------------

    static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        String[] w = ("amp 38 lt 60 gt 62 quot 34 apos 39 nbsp 32 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 ldquo 8220 "
                + "rdquo 8221 hellip 8230 bull 8226 middot 183 laquo 171 raquo 187 copy 169 reg 174 trade 8482 deg 176 "
                + "pound 163 euro 8364 yen 165 cent 162 sect 167 para 182 times 215 divide 247 frac12 189 frac14 188 "
                + "frac34 190 eacute 233 egrave 232 ecirc 234 aacute 225 agrave 224 acirc 226 auml 228 ouml 246 uuml 252 "
                + "Auml 196 Ouml 214 Uuml 220 szlig 223 ccedil 231 ntilde 241 oacute 243 iacute 237 uacute 250 aring 229 "
                + "oslash 248 aelig 230 Eacute 201 iexcl 161 iquest 191").split(" ");
        for (int i = 0; i < w.length; i += 2) ENTITIES.put(w[i], Integer.parseInt(w[i + 1]));
    }

    /** Replaces entities by their characters; unknown ones stay as written. */
    static String entities(String s) {
        Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String g = m.group(1);
            Integer c = g.startsWith("#") ? Integer.valueOf(parseInt("0" + g.substring(1))) : ENTITIES.get(g);
            m.appendReplacement(sb, Matcher.quoteReplacement(c == null || c <= 0 ? m.group() : new String(Character.toChars(c))));
        }
        return m.appendTail(sb).toString();
    }

    /** Plain text as markup: entities decoded, white space collapsed, & < > escaped, nothing beyond the BMP. */
    static String plain(String s) {
        StringBuilder o = new StringBuilder();
        text(o, s == null ? "" : s);
        return o.toString().trim();
    }

    static void text(StringBuilder o, String s) {
        s = entities(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '\u00a0') {
                if (o.length() > 0 && o.charAt(o.length() - 1) != ' ' && !ends(o, "<br/>")) o.append(' ');
            } else if (!Character.isSurrogate(c) && c >= ' ') {
                o.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
            }
        }
    }

    /** Ends the line: at most `most` breaks in a row (1 for li and tr, 2 for paragraphs), none at the start. */
    static void lineBreak(StringBuilder o, int most) {
        while (o.length() > 0 && o.charAt(o.length() - 1) == ' ') o.setLength(o.length() - 1);
        if (o.length() > 0 && !ends(o, "<br/>".repeat(most))) o.append("<br/>");
    }

    static boolean ends(StringBuilder o, String s) {
        return o.length() >= s.length() && o.indexOf(s, o.length() - s.length()) >= 0;
    }

    /** HTML to the reader's markup: b, i, br, a href and img s are kept, block tags become breaks, the rest goes. */
    static String markup(String h, String base, int cap) {
        StringBuilder o = new StringBuilder();
        boolean link = false;
        for (int i = 0; i < h.length(); ) {
            int lt = h.indexOf('<', i), gt = h.indexOf('>', i);
            char next = i + 1 < h.length() ? h.charAt(i + 1) : ' ';
            if (lt == i && (gt < 0 || !(Character.isLetter(next) || next == '/' || next == '!'))) {
                text(o, "<");                                     // a '<' that opens no tag
                i++;
                continue;
            }
            if (lt != i) {
                int end = lt > i ? lt : h.length();
                text(o, h.substring(i, end));
                i = end;
                continue;
            }
            if (h.startsWith("<!--", i)) {
                i = h.indexOf("-->", i) < 0 ? h.length() : h.indexOf("-->", i) + 3;
                continue;
            }
            String tag = h.substring(i + 1, gt);
            i = gt + 1;
            boolean end = tag.startsWith("/");
            Matcher nm = Pattern.compile("^/?([A-Za-z][A-Za-z0-9]*)").matcher(tag);
            String name = nm.find() ? nm.group(1).toLowerCase() : "";
            String href = name.equals("a") && !end ? url(attr(tag, "href"), base) : null;
            String src = name.equals("img") ? url(attr(tag, "src"), base) : null;
            switch (name) {
                case "script": case "style":                      // dropped with their content
                    int close = h.toLowerCase().indexOf("</" + name, i);
                    i = end ? i : close < 0 ? h.length() : Math.max(i, h.indexOf('>', close) + 1);
                    break;
                case "b": case "strong": o.append(end ? "</b>" : "<b>"); break;
                case "i": case "em": o.append(end ? "</i>" : "<i>"); break;
                case "br": lineBreak(o, 99); break;
                case "a":
                    if (link && (end || href != null)) {
                        o.append("</a>");
                        link = false;
                    }
                    if (href != null) {
                        o.append("<a href=\"").append(href).append("\">");
                        link = true;
                    }
                    break;
                case "img":
                    if (src != null) o.append("<img s=\"").append(src).append("\">");
                    break;
                case "li": case "tr":
                    if (!end) lineBreak(o, 1);
                    if (!end && name.equals("li")) o.append("- ");
                    break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":  // headings in bold
                    o.append(end ? "</b>" : "");
                    lineBreak(o, 2);
                    o.append(end ? "" : "<b>");
                    break;
                case "p": case "div": case "ul": case "ol": case "table": case "blockquote":
                    lineBreak(o, 2);
                    break;
                case "td": case "th": text(o, " "); break;
                default: break;
            }
        }
        if (o.toString().getBytes(UTF_8).length > cap) {          // cut, but not inside a tag or an entity
            while (o.toString().getBytes(UTF_8).length > cap - 16) o.setLength(o.length() * 9 / 10);
            if (o.lastIndexOf("<") > o.lastIndexOf(">")) o.setLength(o.lastIndexOf("<"));
            if (o.lastIndexOf("&") > o.lastIndexOf(";")) o.setLength(o.lastIndexOf("&"));
            o.append("...");
        }
        if (link) o.append("</a>");
        String r = o.toString().trim();
        while (r.endsWith("<br/>")) r = r.substring(0, r.length() - 5).trim();
        return r;
    }

    static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }

    /** u made absolute against base, as an ASCII http(s) URL without quotes or spaces; null if it is none. */
    static String url(String u, String base) {
        try {
            u = entities(u).trim();
            if (!base.isEmpty()) u = new URI(base.replace(" ", "%20")).resolve(u.replace(" ", "%20")).toString();
        } catch (Exception e) {
            return null;                                          // also when u is null
        }
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : u.getBytes(UTF_8)) {
            sb.append(b > ' ' && b != '"' && b != '<' && b != '>' && b < 127 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    //-- State --------------------------------------------------------------------------------------

    static void loadState() throws IOException {
        Path p = stateDir.resolve("articles.txt");
        for (String line : Files.exists(p) ? Files.readAllLines(p) : List.<String>of()) {
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            ids.put(line.substring(tab + 1), parseInt(line.substring(0, tab)));
            usedIds.add(parseInt(line.substring(0, tab)));
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(stateDir.resolve("accounts"), "*.properties")) {
            for (Path file : ds) {
                Properties pr = new Properties();
                try (Reader r = Files.newBufferedReader(file)) {
                    pr.load(r);
                }
                Account a = new Account();
                a.user = pr.getProperty("user");
                a.epw = pr.getProperty("epw");
                a.tree = pr.getProperty("tree");
                a.rev = parseInt(pr.getProperty("rev"));
                a.seq = parseInt(pr.getProperty("seq"));
                split(pr.getProperty("read"), a.read);
                split(pr.getProperty("later"), a.later);
                for (String k : new TreeSet<>(pr.stringPropertyNames())) {
                    if (k.startsWith("session.")) {
                        String[] v = pr.getProperty(k).split("\\|", -1);
                        Sess s = new Sess();
                        s.used = Long.parseLong(v[0]);
                        split(v[1], s.sent);
                        split(v[2], s.pending);
                        a.sessions.put(k.substring(8), s);
                    } else if (k.startsWith("remain.")) {
                        a.remains.put(k.substring(7), pr.getProperty(k));
                    }
                }
                accounts.put(a.user, a);
            }
        }
        System.out.println("loaded " + accounts.size() + " account(s), " + ids.size() + " article id(s)");
    }

    static void saveAccount(Account a) throws IOException {
        Properties pr = new Properties();
        pr.setProperty("user", a.user);
        pr.setProperty("epw", a.epw);
        pr.setProperty("tree", a.tree);
        pr.setProperty("rev", "" + a.rev);
        pr.setProperty("seq", "" + a.seq);
        pr.setProperty("read", join(a.read));
        pr.setProperty("later", join(a.later));
        a.sessions.forEach((k, s) -> pr.setProperty("session." + k, s.used + "|" + join(s.sent) + "|" + join(s.pending)));
        a.remains.forEach((k, v) -> pr.setProperty("remain." + k, v));
        Path file = stateDir.resolve("accounts").resolve(URLEncoder.encode(a.user, UTF_8) + ".properties");
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp)) {
            pr.store(w, "FeedServer account");
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static String join(Collection<Integer> c) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : c) sb.append(sb.length() > 0 ? "," : "").append(i);
        return sb.toString();
    }

    static void split(String s, Set<Integer> into) {
        for (String v : s == null ? new String[0] : s.split(",")) {
            if (!v.isEmpty()) into.add(parseInt(v));
        }
    }

    static int parseInt(String s) {
        try {
            return Integer.decode(s.trim().replaceFirst("^0+(?=\\d)", ""));     // also "0x1F" and "#x1F"
        } catch (Exception e) {
            return 0;
        }
    }

    //-- gzip: one fixed-Huffman deflate block with LZ77 matches, so never a stored block -----------

    static final int[] LBASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    static final int[] LEXT = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    static final int[] DBASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537,
        2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    static final int[] DEXT = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        void put(int value, int n) {                              // n bits, least significant first
            acc |= value << count;
            for (count += n; count >= 8; count -= 8, acc >>>= 8) out.write(acc & 0xff);
        }

        void code(int code, int n) {                              // a Huffman code, most significant bit first
            put(Integer.reverse(code) >>> (32 - n), n);
        }

        void symbol(int v) {                                      // the fixed literal/length code
            if (v < 144) code(0x30 + v, 8);
            else if (v < 256) code(0x190 + v - 144, 9);
            else if (v < 280) code(v - 256, 7);
            else code(0xc0 + v - 280, 8);
        }
    }

    static int hash(byte[] d, int i) {
        return ((d[i] & 0xff) << 10 ^ (d[i + 1] & 0xff) << 5 ^ (d[i + 2] & 0xff)) & 0x7fff;
    }

    static byte[] gzip(byte[] d) {
        Bits b = new Bits();
        b.out.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff}, 0, 10);
        b.put(1, 1);                                              // BFINAL
        b.put(1, 2);                                              // BTYPE 01: fixed Huffman codes
        int n = d.length;
        int[] head = new int[1 << 15], prev = new int[n];
        Arrays.fill(head, -1);
        for (int i = 0; i < n; ) {
            int best = 0, dist = 0;
            for (int j = i + 2 < n ? head[hash(d, i)] : -1, chain = 64; j >= 0 && i - j <= 32000 && chain-- > 0; j = prev[j]) {
                int l = 0, max = Math.min(258, n - i);
                while (l < max && d[j + l] == d[i + l]) l++;
                if (l > best) {
                    best = l;
                    dist = i - j;
                }
            }
            if (best >= 3) {
                int lengthCode = 28, distCode = 29;
                while (LBASE[lengthCode] > best) lengthCode--;
                while (DBASE[distCode] > dist) distCode--;
                b.symbol(257 + lengthCode);
                b.put(best - LBASE[lengthCode], LEXT[lengthCode]);
                b.code(distCode, 5);
                b.put(dist - DBASE[distCode], DEXT[distCode]);
            } else {
                b.symbol(d[i] & 0xff);
            }
            for (int stop = i + (best >= 3 ? best : 1); i < stop; i++) {
                if (i + 2 < n) {
                    prev[i] = head[hash(d, i)];
                    head[hash(d, i)] = i;
                }
            }
        }
        b.symbol(256);                                            // end of block
        b.put(0, 7);                                              // pad to a byte
        CRC32 crc = new CRC32();
        crc.update(d);
        for (long v : new long[] {crc.getValue(), n}) {
            for (int k = 0; k < 4; k++) b.out.write((int) (v >>> (8 * k)) & 0xff);
        }
        return b.out.toByteArray();
    }
}
