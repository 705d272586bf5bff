// Stand-in for the app's backend, written for runs and tests: the points balance (豆豆) with
// daily check-in and ledger, the points mall and post promotion, all spending the one balance.
package stubserver;

import static stubserver.StubServer.CURRENCY;
import static stubserver.StubServer.ZONE;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.iso;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;
import stubserver.StubServer.User;

final class PointsRoutes {
    private static final int SINGLE_REWARD = 5, MAX_STREAK_DAYS = 30, MAX_PROMOTE_DAYS = 365, PROMOTE_COST_PER_DAY = 10;
    private static final int[][] STREAK_TIERS = {{3, 5}, {7, 20}, {30, 100}};
    private static final int[][] PROMOTE_PLANS = {{1, 10}, {3, 25}, {7, 50}, {30, 180}};

    private static final class Attachment {
        final long id;
        final String fileName, mimeType;
        final byte[] data;
        int downloads;
        Attachment(long id, String fileName, String mimeType, String text) {
            this.id = id;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.data = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final class Product {
        final long id;
        final String title, subtitle, summary, html;
        final int cost, perUserLimit;
        final List<Attachment> attachments;
        int stock, sales;
        Product(long id, String title, String subtitle, String summary, int cost, int stock, int perUserLimit, Attachment... attachments) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.summary = summary;
            this.html = "<p>" + summary + "</p>";
            this.cost = cost;
            this.stock = stock;
            this.perUserLimit = perUserLimit;
            this.attachments = List.of(attachments);
        }
    }

    private final StubServer s;
    private final List<Product> products = List.of(
            new Product(1, "水印素材包", "常用水印模板合集", "兑换后可下载素材包说明文件。", 50, 999, 0,
                    new Attachment(1, "watermark-pack.txt", "text/plain", "水印素材包\n1. 经典角标\n2. 斜纹平铺\n3. 签名落款\n")),
            new Product(2, "限量主题皮肤", "仅此一份", "限量发放的主题皮肤兑换资格。", 30, 1, 0),
            new Product(3, "新人福利包", "每人限兑一次", "新人专享的福利内容。", 5, 999, 1));
    private final Map<String, Attachment> downloads = new HashMap<>();
    private final Map<Long, OffsetDateTime> promotedUntil = new HashMap<>();

    PointsRoutes(StubServer s) {
        this.s = s;
        s.on("GET", "/app/points/summary", r -> {
            User u = r.user();
            return map("currency_name", CURRENCY, "balance", u.balance, "checkin", checkinStatus(u));
        });
        s.on("POST", "/app/points/checkin", r -> {
            User u = r.user();
            LocalDate today = LocalDate.now(ZONE);
            if (u.checkins.containsKey(today)) {
                return map("already_checked", true, "reward", 0, "tier_bonus", 0, "streak", u.checkins.get(today)[0],
                        "message", "今天已经签到过了", "status", checkinStatus(u));
            }
            int streak = nextStreak(u, today), bonus = tierBonus(streak);
            u.checkins.put(today, new int[] {streak, SINGLE_REWARD, bonus});
            s.credit(u, SINGLE_REWARD + bonus, "checkin", "checkin", "每日签到", "连续签到第 " + streak + " 天");
            return map("already_checked", false, "reward", SINGLE_REWARD, "tier_bonus", bonus, "streak", streak,
                    "message", "签到成功，获得 " + (SINGLE_REWARD + bonus) + " " + CURRENCY, "status", checkinStatus(u));
        });
        s.on("GET", "/app/points/checkin", r -> {
            User u = r.user();
            String month = r.q("month");
            YearMonth ym = month == null || month.isBlank() ? YearMonth.now(ZONE) : YearMonth.parse(month);
            List<Map<String, Object>> items = new ArrayList<>();
            int monthReward = 0, maxStreak = 0;
            for (Map.Entry<LocalDate, int[]> e : u.checkins.descendingMap().entrySet()) {
                int[] c = e.getValue();
                maxStreak = Math.max(maxStreak, c[0]);
                if (!YearMonth.from(e.getKey()).equals(ym)) continue;
                monthReward += c[1] + c[2];
                items.add(map("checkin_date", e.getKey().toString(), "streak", c[0], "reward", c[1], "tier_bonus", c[2]));
            }
            Map<String, Object> center = checkinStatus(u);
            int[] tier = nextTier((int) center.get("next_streak"));
            int limit = r.q("limit", 0);
            center.putAll(map("today", LocalDate.now(ZONE).toString(), "next_tier_days", tier == null ? null : tier[0],
                    "next_tier_reward", tier == null ? null : tier[1], "total_days", u.checkins.size(), "max_streak", maxStreak,
                    "month", ym.toString(), "month_days", items.size(), "month_reward", monthReward,
                    "items", limit > 0 && items.size() > limit ? items.subList(0, limit) : items));
            return center;
        });
        s.on("GET", "/app/points/ledger", r -> {
            User u = r.user();
            String direction = r.q("direction");
            List<Map<String, Object>> items = new ArrayList<>();
            int income = 0, expense = 0;
            for (int i = u.ledger.size() - 1; i >= 0; i--) {
                Map<String, Object> e = u.ledger.get(i);
                if ("income".equals(e.get("direction"))) income += (int) e.get("amount");
                else expense += (int) e.get("amount");
                if (direction == null || direction.isBlank() || direction.equals(e.get("direction"))) items.add(e);
            }
            Map<String, Object> page = StubServer.page(items, r);
            page.putAll(map("currency_name", CURRENCY, "income_total", income, "expense_total", expense));
            return page;
        });

        s.on("GET", "/mall/products", r -> {
            User u = r.user();
            String type = r.q("product_type");
            List<Map<String, Object>> items = new ArrayList<>();
            if (type == null || type.isBlank() || type.equals("content")) for (Product p : products) items.add(productJson(p, u));
            return StubServer.page(items, r);
        });
        s.on("GET", "/mall/products/(\\d+)", r -> {
            User u = r.user();
            Product p = product(r.id(1));
            boolean entitled = u.redemptions.containsKey(p.id);
            List<Map<String, Object>> attachments = new ArrayList<>();
            for (Attachment a : p.attachments) {
                attachments.add(map("id", a.id, "file_name", a.fileName, "mime_type", a.mimeType, "file_size", (long) a.data.length,
                        "download_count", a.downloads, "sort_order", attachments.size(), "can_download", entitled));
            }
            Map<String, Object> detail = productJson(p, u);
            detail.putAll(map("content_html", entitled ? p.html : null, "content_visible", entitled,
                    "redeem_notice", "兑换后不可退还" + CURRENCY, "attachments", attachments));
            return detail;
        });
        s.on("POST", "/mall/products/(\\d+)/redeem", r -> {
            User u = r.user();
            Product p = product(r.id(1));
            String block = blockReason(p, u);
            if (block != null && !block.equals(CURRENCY + "不足")) throw fail(409, block);
            s.debit(u, p.cost, "mall_redeem", "mall", "积分商城", "兑换 " + p.title);
            p.stock--;
            p.sales++;
            u.redemptions.merge(p.id, 1, Integer::sum);
            long id = s.nextId();
            Map<String, Object> order = map("id", id, "order_no", String.format("M%s%06d", LocalDate.now(ZONE).toString().replace("-", ""), id),
                    "product_id", p.id, "product_title", p.title, "product_type", "content", "points_cost", p.cost, "license_days", 0,
                    "status", "completed", "created_at", now());
            u.orders.add(0, order);
            return map("success", true, "order", order, "message", "兑换成功");
        });
        s.on("GET", "/mall/orders", r -> StubServer.page(r.user().orders, r));
        s.on("GET", "/mall/attachments/(\\d+)/download", r -> {
            User u = r.user();
            for (Product p : products) for (Attachment a : p.attachments) {
                if (a.id != r.id(1)) continue;
                if (!u.redemptions.containsKey(p.id)) throw fail(403, "兑换后才能下载");
                String token = StubServer.randomCode(16);
                downloads.put(token, a);
                a.downloads++;
                return map("id", a.id, "file_name", a.fileName, "file_url", s.baseUrl() + "/api/v1/mall/files/" + token,
                        "mime_type", a.mimeType, "file_size", (long) a.data.length);
            }
            throw fail(404, "附件不存在");
        });
        s.on("GET", "/mall/files/([A-Z0-9]+)", r -> {
            Attachment a = downloads.get(r.p(1));
            if (a == null) throw fail(404, "下载链接无效");
            return new Raw(a.mimeType + "; charset=utf-8", a.data);
        });

        s.on("GET", "/posts/(\\d+)/promote", r -> {
            User u = r.user();
            OffsetDateTime until = activePromotion(r.id(1));
            List<Map<String, Object>> plans = new ArrayList<>();
            for (int[] plan : PROMOTE_PLANS) plans.add(map("days", plan[0], "cost", plan[1]));
            return map("enabled", true, "currency_name", CURRENCY, "balance", u.balance, "post_id", r.id(1), "can_promote", until == null,
                    "reason", until == null ? "" : "该帖子已在推广期内", "current_promote_until", until == null ? null : iso(until),
                    "plans", plans, "max_days", MAX_PROMOTE_DAYS);
        });
        s.on("POST", "/posts/(\\d+)/promote", r -> {
            User u = r.user();
            long postId = r.id(1);
            int days = r.body.has("days") ? r.body.get("days").getAsInt() : 0;
            if (days < 1 || days > MAX_PROMOTE_DAYS) throw fail(400, "推广天数需为 1-" + MAX_PROMOTE_DAYS + " 天");
            if (activePromotion(postId) != null) throw fail(409, "该帖子已在推广期内");
            int cost = days * PROMOTE_COST_PER_DAY;
            for (int[] plan : PROMOTE_PLANS) if (plan[0] == days) cost = plan[1];
            int balance = s.debit(u, cost, "post_promote", "community", "帖子推广", "帖子 #" + postId + " 推广 " + days + " 天");
            OffsetDateTime start = OffsetDateTime.now(ZONE), end = start.plusDays(days);
            promotedUntil.put(postId, end);
            return map("order_no", String.format("P%d%06d", postId, s.nextId()), "post_id", postId, "days", days, "cost", cost,
                    "balance", balance, "started_at", iso(start), "ended_at", iso(end), "message", "推广已开始");
        });
    }

    private OffsetDateTime activePromotion(long postId) {
        OffsetDateTime until = promotedUntil.get(postId);
        return until != null && until.isAfter(OffsetDateTime.now(ZONE)) ? until : null;
    }

    private Product product(long id) {
        for (Product p : products) if (p.id == id) return p;
        throw fail(404, "商品不存在");
    }

    private static String blockReason(Product p, User u) {
        if (p.stock <= 0) return "已售罄";
        if (p.perUserLimit > 0 && u.redemptions.getOrDefault(p.id, 0) >= p.perUserLimit) return "已达兑换上限";
        return u.balance < p.cost ? CURRENCY + "不足" : null;
    }

    private static Map<String, Object> productJson(Product p, User u) {
        String block = blockReason(p, u);
        return map("id", p.id, "title", p.title, "subtitle", p.subtitle, "product_type", "content", "points_cost", p.cost,
                "stock", p.stock, "per_user_limit", p.perUserLimit, "gallery_urls", List.of(), "content_summary", p.summary,
                "status", "on_sale", "sales_count", p.sales, "sort_order", (int) p.id, "is_entitled", u.redemptions.containsKey(p.id),
                "my_redemption_count", u.redemptions.getOrDefault(p.id, 0), "can_redeem", block == null, "block_reason", block);
    }

    private static int currentStreak(User u, LocalDate today) {
        Map.Entry<LocalDate, int[]> last = u.checkins.lastEntry();
        return last != null && !last.getKey().isBefore(today.minusDays(1)) ? last.getValue()[0] : 0;
    }

    private static int nextStreak(User u, LocalDate today) {
        int streak = currentStreak(u, today);
        return streak >= MAX_STREAK_DAYS ? 1 : streak + 1;
    }

    private static int tierBonus(int streak) {
        for (int[] tier : STREAK_TIERS) if (tier[0] == streak) return tier[1];
        return 0;
    }

    private static int[] nextTier(int streak) {
        for (int[] tier : STREAK_TIERS) if (tier[0] >= streak) return tier;
        return null;
    }

    private static Map<String, Object> checkinStatus(User u) {
        LocalDate today = LocalDate.now(ZONE);
        int[] done = u.checkins.get(today);
        int next = nextStreak(u, today);
        int[] tier = nextTier(next);
        List<Map<String, Object>> tiers = new ArrayList<>();
        for (int[] t : STREAK_TIERS) tiers.add(map("days", t[0], "reward", t[1]));
        return map("enabled", true, "currency_name", CURRENCY, "balance", u.balance, "checked_today", done != null,
                "checked_date", u.checkins.isEmpty() ? null : u.checkins.lastKey().toString(), "streak", currentStreak(u, today),
                "today_reward", done != null ? done[1] + done[2] : SINGLE_REWARD + tierBonus(next), "next_streak", next,
                "next_reward", SINGLE_REWARD + tierBonus(next), "next_tier", tier == null ? null : map("days", tier[0], "reward", tier[1]),
                "single_reward", SINGLE_REWARD, "streak_rewards", tiers, "max_streak_days", MAX_STREAK_DAYS);
    }
}
