// Stand-in for the app's backend, written for runs and tests: AI drawing. The renderer is a plain
// stand-in: a task is paid from the points balance and finishes with one solid-colour PNG that this
// server serves. Point codes are kept here and redeem once.
package stubserver;

import static stubserver.StubServer.CURRENCY;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;

import com.google.gson.JsonElement;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;
import stubserver.StubServer.User;

final class DrawingRoutes {
    private static final int BASE_COST = 10, HIGH_MULTIPLIER = 2, REFERENCE_EXTRA_COST = 2, MAX_REFERENCES = 4, IMAGE_SIDE = 256;
    private static final Map<String, Object> RESOLUTION_COSTS = map("1k", 0, "2k", 0, "4k", 10);
    private static final List<String> QUALITIES = List.of("low", "medium", "high");
    private static final List<Map<String, Object>> STYLES = List.of(
            style(1, "watercolor", "水彩", "{prompt}，水彩画风格，柔和晕染"),
            style(2, "sketch", "素描", "{prompt}，铅笔素描风格，黑白线条"));
    private static final List<Map<String, Object>> TEMPLATES = List.of(map("id", 1L, "style_id", 1L, "title", "春日花园",
            "prompt", "春日花园里盛开的樱花", "negative_prompt", "", "preview_url", "", "tags", "风景"));

    private record Task(User owner, Map<String, Object> json, List<String> references) {}

    private final StubServer s;
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> works = new HashMap<>();
    private final Map<String, Integer> pointCodes = new HashMap<>();
    private final Set<String> redeemedCodes = new HashSet<>();

    DrawingRoutes(StubServer s) {
        this.s = s;
        s.on("GET", "/ai-drawing/bootstrap", r -> map("enabled", true, "points_balance", r.user().balance, "points_frozen", 0,
                "pricing", map("base_cost", BASE_COST, "low_multiplier", 1, "medium_multiplier", 1, "high_multiplier", HIGH_MULTIPLIER,
                        "reference_image_extra_cost", REFERENCE_EXTRA_COST, "resolution_costs", RESOLUTION_COSTS),
                "resolutions", List.copyOf(RESOLUTION_COSTS.keySet()), "sizes", List.of("1024*1024", "768*1024", "1024*768"),
                "qualities", QUALITIES, "styles", STYLES, "prompt_templates", TEMPLATES));
        s.on("POST", "/ai-drawing/tasks", this::createTask);
        s.on("GET", "/ai-drawing/tasks", r -> {
            User u = r.user();
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Task t : tasks.values()) if (t.owner() == u) mine.add(0, t.json());
            return StubServer.page(mine, r);
        });
        s.on("GET", "/ai-drawing/tasks/([^/]+)", r -> ownTask(r, r.p(1)).json());
        s.on("GET", "/ai-drawing/images/([^/]+)\\.png", r -> {
            Task t = tasks.get(r.p(1));
            if (t == null) throw fail(404, "图片不存在");
            return new Raw("image/png", png((String) t.json().get("final_prompt")));
        });
        s.on("GET", "/ai-drawing/community/works/(\\d+)", r -> {
            r.user();
            Map<String, Object> work = work(r.id(1));
            work.put("view_count", (int) work.get("view_count") + 1);
            return work;
        });
        s.on("POST", "/ai-drawing/community/works/(\\d+)/imitate", r -> {
            r.user();
            Map<String, Object> work = work(r.id(1));
            work.put("imitate_count", (int) work.get("imitate_count") + 1);
            return work;
        });
        s.on("POST", "/ai-drawing/community/publish", r -> {
            User u = r.user();
            Task t = ownTask(r, r.need("task_id", "缺少任务 ID"));
            Map<String, Object> task = t.json();
            if (task.get("community_work_id") != null) throw fail(409, "该作品已发布");
            String prompt = (String) task.get("user_prompt");
            List<?> images = (List<?>) task.get("result_urls");
            long id = s.nextId();
            Map<String, Object> work = map("id", id, "title", prompt.length() > 20 ? prompt.substring(0, 20) : prompt, "description", "",
                    "category_key", "general", "category_name", "通用", "tags", List.of(), "cover_url", images.get(0), "image_urls", images,
                    "reference_image_urls", t.references(), "prompt", prompt, "final_prompt", task.get("final_prompt"),
                    "style_key", task.get("style_key"), "style_name", styleName((String) task.get("style_key")),
                    "size", task.get("size"), "quality", task.get("quality"), "reference_image_count", t.references().size(),
                    "allow_prompt_copy", true, "allow_image_reference", true, "author_id", u.id, "author_name", u.nickname,
                    "author_avatar_url", u.avatarUrl == null ? "" : u.avatarUrl, "like_count", 0, "favorite_count", 0, "imitate_count", 0,
                    "view_count", 0, "is_liked", false, "is_favorited", false, "created_at", now());
            works.put(id, work);
            task.put("community_work_id", id);
            task.put("community_status", "published");
            return work;
        });
        s.on("POST", "/ai-drawing/points/redeem-code", r -> {
            User u = r.user();
            String code = r.need("point_code", "请输入兑换码").toUpperCase();
            if (redeemedCodes.contains(code)) throw fail(409, "该兑换码已被使用");
            Integer points = pointCodes.remove(code);
            if (points == null) throw fail(404, "兑换码无效");
            redeemedCodes.add(code);
            int balance = s.credit(u, points, "redeem_code", "point_code", "兑换码", "兑换码 " + code);
            return map("success", true, "points_amount", points, "balance_after", balance, "redeemed_at", now(),
                    "message", "兑换成功，获得 " + points + " " + CURRENCY);
        });
    }

    String issuePointCode(int points) {
        if (points <= 0) throw new IllegalArgumentException("points must be positive");
        String code;
        do code = "PC" + StubServer.randomCode(10); while (pointCodes.containsKey(code) || redeemedCodes.contains(code));
        pointCodes.put(code, points);
        return code;
    }

    private Object createTask(Req r) {
        User u = r.user();
        String prompt = r.str("user_prompt") != null && !r.str("user_prompt").isBlank() ? r.str("user_prompt") : r.need("prompt", "请输入画面描述");
        String styleKey = r.str("style_key"), size = orDefault(r.str("size"), "1024*1024");
        String quality = orDefault(r.str("quality"), "medium"), resolution = orDefault(r.str("resolution"), "2k");
        List<String> references = new ArrayList<>();
        if (r.body.has("reference_image_urls")) for (JsonElement e : r.body.getAsJsonArray("reference_image_urls")) references.add(e.getAsString());
        if (references.size() > MAX_REFERENCES) throw fail(400, "最多只能添加 " + MAX_REFERENCES + " 张垫图");
        if (!QUALITIES.contains(quality)) throw fail(400, "不支持的画质: " + quality);
        if (!RESOLUTION_COSTS.containsKey(resolution)) throw fail(400, "不支持的分辨率: " + resolution);
        String finalPrompt = prompt;
        if (styleKey != null) {
            Map<String, Object> style = STYLES.stream().filter(st -> styleKey.equals(st.get("style_key"))).findFirst()
                    .orElseThrow(() -> fail(400, "风格不存在: " + styleKey));
            finalPrompt = ((String) style.get("prompt_template")).replace("{prompt}", prompt);
        }
        int cost = BASE_COST * ("high".equals(quality) ? HIGH_MULTIPLIER : 1) + (int) RESOLUTION_COSTS.get(resolution)
                + REFERENCE_EXTRA_COST * references.size();
        s.debit(u, cost, "ai_drawing", "ai_drawing", "AI绘画", "AI绘画生成");
        String id = "task_" + s.nextId(), created = now();
        Map<String, Object> task = map("task_id", id, "status", "succeeded", "cost_points", cost, "style_key", styleKey,
                "user_prompt", prompt, "final_prompt", finalPrompt, "size", size, "quality", quality, "resolution", resolution,
                "reference_image_count", references.size(), "result_urls", List.of(s.baseUrl() + "/api/v1/ai-drawing/images/" + id + ".png"),
                "asset_ids", List.of(s.nextId()), "refunded", false, "refund_points", 0, "created_at", created, "finished_at", created);
        tasks.put(id, new Task(u, task, references));
        Map<String, Object> accepted = new LinkedHashMap<>(task);
        accepted.putAll(map("status", "queued", "result_urls", List.of(), "asset_ids", List.of(), "finished_at", null));
        return accepted;
    }

    private Task ownTask(Req r, String id) {
        Task t = tasks.get(id);
        if (t == null || t.owner() != r.user()) throw fail(404, "任务不存在");
        return t;
    }

    private Map<String, Object> work(long id) {
        Map<String, Object> work = works.get(id);
        if (work == null) throw fail(404, "作品不存在");
        return work;
    }

    private static String styleName(String key) {
        for (Map<String, Object> st : STYLES) if (st.get("style_key").equals(key)) return (String) st.get("name");
        return "";
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static Map<String, Object> style(long id, String key, String name, String template) {
        return map("id", id, "style_key", key, "category_key", "general", "category_name", "通用", "category_path", "通用",
                "name", name, "description", name + "风格", "cover_url", "", "default_prompt", "", "prompt_template", template,
                "negative_prompt", "", "example_images", List.of(), "example_keywords", "", "category_sort_order", 0, "sort_order", (int) id);
    }

    private static byte[] png(String seed) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIDE, IMAGE_SIDE, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[IMAGE_SIDE * IMAGE_SIDE];
        Arrays.fill(pixels, Color.HSBtoRGB((seed.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        image.setRGB(0, 0, IMAGE_SIDE, IMAGE_SIDE, pixels, 0, IMAGE_SIDE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
