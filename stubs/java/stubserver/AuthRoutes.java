// Stand-in for the app's backend, written for runs and tests: sign-in and account routes, the
// licence routes (which always refuse: nothing is ever licensed or usable) and the QQ group config.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;
import static stubserver.StubServer.userJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import stubserver.StubServer.Req;
import stubserver.StubServer.User;

final class AuthRoutes {
    private static final int INVITE_CODE_MAX_CHANGES = 3;
    private static final String LEVEL = "普通用户";
    private static final String[][] FEATURES = {{"preview_machine", "预览机"}, {"manual_composition", "手动合成"}};
    private static final List<Map<String, Object>> ANNOUNCEMENTS = List.of(map("id", 1L, "title", "欢迎使用",
            "content", "签到可领取豆豆，豆豆可用于 AI 绘画、积分商城和帖子推广。", "ann_type", "info", "enabled", true, "sort_order", 0));

    private final StubServer s;
    private final Map<String, User> identities = new HashMap<>();

    AuthRoutes(StubServer s) {
        this.s = s;
        s.on("POST", "/auth/verify-code", r -> {
            s.issueCode(r.need("account", "请输入账号"));
            return map("message", "验证码已发送");
        });
        s.on("POST", "/auth/login", r -> {
            String account = r.need("account", "请输入账号");
            s.useCode(account, r.str("verify_code"));
            User u = s.findAccount(account);
            return s.signIn(u != null ? u : s.newUser(account));
        });
        s.on("POST", "/auth/register", r -> {
            String account = r.need("account", "请输入账号"), password = r.str("password");
            if (s.findAccount(account) != null) throw fail(409, "该账号已注册");
            if (password != null) checkPassword(password);
            s.useCode(account, r.str("verify_code"));
            User u = s.newUser(account);
            u.password = password;
            u.qq = r.str("qq_number");
            u.wechatId = r.str("wechat_id");
            return s.signIn(u);
        });
        s.on("POST", "/auth/oauth/([^/]+)", r -> {
            String provider = provider(r), external = externalId(r);
            User u = identities.get(provider + ":" + external);
            if (u == null) {
                u = s.newUser(null);
                u.account = provider + "_" + u.id;
                u.nickname = r.str("nickname") != null ? r.str("nickname") : ("qq".equals(provider) ? "QQ用户" : "微信用户");
                bind(u, provider, external);
            }
            return s.signIn(u);
        });
        s.on("POST", "/auth/refresh", r -> s.refresh(r.str("refresh_token")));
        s.on("GET", "/auth/me/profile", r -> userJson(r.user()));
        s.on("POST", "/auth/me/profile", r -> {
            User u = r.user();
            for (String field : r.body.keySet()) {
                String value = r.str(field);
                switch (field) {
                    case "nickname" -> {
                        if (value == null || value.isBlank() || value.length() > 20) throw fail(400, "昵称需为 1-20 个字符");
                        u.nickname = value.trim();
                    }
                    case "avatar_url" -> u.avatarUrl = value;
                    case "qq" -> u.qq = value;
                    default -> throw fail(400, "不支持修改该字段: " + field);
                }
            }
            return userJson(u);
        });
        s.on("POST", "/auth/me/password", r -> {
            User u = r.user();
            if (u.password == null) throw fail(400, "尚未设置密码");
            if (!u.password.equals(r.str("old_password"))) throw fail(400, "原密码错误");
            u.password = checkPassword(r.str("new_password"));
            return map("message", "密码已修改");
        });
        s.on("POST", "/auth/me/password/init", r -> {
            User u = r.user();
            if (u.password != null) throw fail(409, "已设置过密码");
            u.password = checkPassword(r.str("password"));
            return map("message", "密码已设置");
        });
        s.on("POST", "/auth/me/account", r -> {
            User u = r.user();
            String account = r.need("account", "请输入账号");
            User owner = s.findAccount(account);
            if (owner != null && owner != u) throw fail(409, "该账号已被使用");
            s.useCode(account, r.str("verify_code"));
            u.account = account;
            return map("message", "账号已更换");
        });
        s.on("GET", "/auth/me/security", r -> {
            User u = r.user();
            List<Map<String, Object>> list = new ArrayList<>();
            u.identities.forEach((provider, id) -> list.add(map("provider", provider, "display_name", "qq".equals(provider) ? "QQ" : "微信",
                    "masked_external_id", id[0].length() > 6 ? id[0].substring(0, 3) + "****" + id[0].substring(id[0].length() - 2) : "****",
                    "bound_at", id[1])));
            return map("account", u.account, "has_password", u.password != null, "qq_number", u.qq, "wechat_id", u.wechatId,
                    "identities", list, "can_unbind", true);
        });
        s.on("POST", "/auth/me/identities/([^/]+)", r -> {
            User u = r.user();
            String provider = provider(r), external = externalId(r);
            User owner = identities.get(provider + ":" + external);
            if (owner != null && owner != u) throw fail(409, "该第三方账号已绑定其他用户");
            if (u.identities.containsKey(provider)) throw fail(409, "已绑定该类型的账号，请先解绑");
            bind(u, provider, external);
            return map("message", "绑定成功");
        });
        s.on("DELETE", "/auth/me/identities/([^/]+)", r -> {
            User u = r.user();
            String[] id = u.identities.remove(r.p(1));
            if (id == null) throw fail(404, "尚未绑定该账号");
            identities.remove(r.p(1) + ":" + id[0]);
            return map("message", "已解绑");
        });

        s.on("GET", "/license/status", r -> status(r.user()));
        s.on("POST", "/license/use/([^/]+)", r -> {
            r.user();
            throw fail(403, "该功能需要授权才能使用");
        });
        s.on("POST", "/license/activate", r -> {
            r.user();
            throw fail(400, "激活码无效");
        });
        s.on("POST", "/license/claim-invite-reward", r -> {
            r.user();
            throw fail(400, "暂无可领取的邀请奖励");
        });
        s.on("GET", "/license/daily-usage", r -> {
            r.user();
            return map("is_licensed", false, "current_level", LEVEL, "license_plan_label", "", "features", features());
        });
        s.on("GET", "/license/announcements", r -> {
            r.user();
            return ANNOUNCEMENTS;
        });
        s.on("PUT", "/license/invite-code", r -> {
            User u = r.user();
            String code = r.need("invite_code", "请输入邀请码").toUpperCase();
            if (!code.matches("[A-Z0-9]{4,16}")) throw fail(400, "邀请码需为 4-16 位字母或数字");
            User owner = s.findInviteCode(code);
            if (owner != null && owner != u) throw fail(409, "该邀请码已被占用");
            if (u.inviteCodeChanges >= INVITE_CODE_MAX_CHANGES) throw fail(400, "邀请码修改次数已用完");
            u.inviteCode = code;
            u.inviteCodeChanges++;
            return map("success", true, "invite_code", code, "message", "邀请码已更新");
        });
        s.on("POST", "/license/bind-parent-invite-code", r -> {
            User u = r.user();
            String code = r.need("parent_invite_code", "请输入邀请码").toUpperCase();
            if (u.parent != null) throw fail(409, "已绑定过上级邀请码");
            User parent = s.findInviteCode(code);
            if (parent == null) throw fail(404, "邀请码不存在");
            if (parent == u) throw fail(400, "不能绑定自己的邀请码");
            u.parent = parent;
            u.parentCode = code;
            u.parentBoundAt = now();
            return map("success", true, "parent_invite_code", code, "parent_bound_at", u.parentBoundAt, "message", "绑定成功");
        });
        s.on("GET", "/invite/leaderboard", r -> {
            User me = r.user();
            List<Map<String, Object>> items = new ArrayList<>();
            s.users.stream().filter(u -> invitees(u).size() > 0)
                    .sorted((a, b) -> invitees(b).size() - invitees(a).size())
                    .limit(Math.max(0, r.q("limit", 50)))
                    .forEach(u -> items.add(map("rank", items.size() + 1, "user_id", u.id, "nickname", u.nickname,
                            "avatar_url", u.avatarUrl, "invite_count", invitees(u).size())));
            return map("board", r.q("board"), "items", items, "my_invite_count", invitees(me).size());
        });
        s.on("GET", "/app/qq-group-config", r -> map("key", "stub-qq-group-key", "description", "加入官方群，获取使用帮助和最新动态", "button_text", "加入官方群"));
    }

    private static String checkPassword(String password) {
        if (password == null || password.length() < 6 || password.length() > 64) throw fail(400, "密码需为 6-64 位");
        return password;
    }

    private static String provider(Req r) {
        if (!r.p(1).equals("wechat") && !r.p(1).equals("qq")) throw fail(400, "不支持的登录方式");
        return r.p(1);
    }

    private static String externalId(Req r) {
        for (String key : new String[] {"openid", "code", "access_token"}) {
            String v = r.str(key);
            if (v != null && !v.isBlank()) return v.trim();
        }
        throw fail(400, "缺少授权凭据");
    }

    private void bind(User u, String provider, String external) {
        identities.put(provider + ":" + external, u);
        u.identities.put(provider, new String[] {external, now()});
    }

    private List<User> invitees(User u) {
        return s.users.stream().filter(v -> v.parent == u).toList();
    }

    private static List<Map<String, Object>> features() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] f : FEATURES) {
            list.add(map("feature_key", f[0], "feature_name", f[1], "daily_free_limit", 0, "enabled", true, "today_used", 0, "remaining", 0));
        }
        return list;
    }

    private Map<String, Object> status(User u) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (User v : invitees(u)) {
            records.add(map("id", v.id, "inviter_user_id", u.id, "invitee_user_id", v.id, "invite_code", v.parentCode,
                    "status", "pending", "risk_level", "normal", "bind_source", "manual", "bound_at", v.parentBoundAt));
        }
        return map("is_licensed", false, "user_account", u.account, "user_nickname", u.nickname, "user_avatar_url", u.avatarUrl,
                "invite_code", u.inviteCode, "invite_code_change_count", u.inviteCodeChanges,
                "invite_code_max_changes", INVITE_CODE_MAX_CHANGES, "can_change_invite_code", u.inviteCodeChanges < INVITE_CODE_MAX_CHANGES,
                "parent_invite_code", u.parentCode, "parent_bound_at", u.parentBoundAt, "current_level", LEVEL,
                "invite_records", records,
                "invite_reward_summary", map("claim_mode", "manual", "claimable_invite_count", 0, "claimable_days", 0,
                        "claimed_invite_count", 0, "claimed_days", 0, "step_invite_count", 1, "days_per_claim", 0, "auto_grant", false,
                        "pending_invite_count", records.size(), "required_usage_count", 1),
                "renewal_records", List.of(), "activation_usage_records", List.of(), "membership_plans", List.of(),
                "features", features());
    }
}
