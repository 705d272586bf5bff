/*
 * Draws a small status badge for an AvatarFaceReview. It picks a label and a color from the
 * review's loading flag, status and confirmed flag, then passes them to q5_2.b with a modifier
 * chain. On both the null path and the normal path, when composerImpl.u() returns non-null, it
 * stores a new a_2 carrying the same arguments.
 */
package cn.quarovex.ly.ui.filmapplicator;

import H.e_2;

import O3.d_2;

import S.q5_2;
import S.s5_2;
import S.t5_2;

import U.p0_2;

import g6.t6_2;

public final class FaceReviewComponentsKt {
    public static final void AvatarFaceReviewBadge(AvatarFaceReview review, g0.q_2 modifier, U.m_2 composer, int changed, int defaults) {
        String label;
        n0.w_2 labelColor;
        U.q_2 composerImpl = (U.q_2) composer;
        composerImpl.Y(-1316866002);
        // Bit 2 of defaults marks modifier as not supplied, so it is replaced by g0.n_2.b. For
        // example, defaults 2 discards whatever modifier was passed.
        if ((defaults & 2) != 0) {
            modifier = g0.n_2.b;
        }
        // A null review draws nothing and returns early.
        if (review == null) {
            p0_2 scope = composerImpl.u();
            if (scope != null) {
                scope.d = new a_2(review, modifier, changed, defaults, 0);
            }
            return;
        }
        // Checks run in a fixed order and the first match wins: loading beats every status,
        // NO_FACE beats the confirmed flag, and confirmed beats DETECTED and FAILED. So confirmed
        // with status NO_FACE shows "无脸", loading with FAILED shows "检测中", and anything else,
        // UNCHECKED included, shows "未检".
        if (review.getLoading()) {
            label = "检测中";
            labelColor = new n0.w_2(n0.Q.d(4290214175L));
        } else if (review.getStatus() == FaceReviewStatus.NO_FACE) {
            label = "无脸";
            labelColor = new n0.w_2(n0.Q.d(4283127139L));
        } else if (review.getConfirmed()) {
            label = "已确认";
            labelColor = new n0.w_2(d_2.d());
        } else if (review.getStatus() == FaceReviewStatus.DETECTED) {
            label = "已检测";
            labelColor = new n0.w_2(n0.Q.d(4280110808L));
        } else if (review.getStatus() == FaceReviewStatus.FAILED) {
            label = "失败";
            labelColor = new n0.w_2(d_2.g());
        } else {
            label = "未检";
            labelColor = new n0.w_2(n0.w_2.b(n0.w_2.b, 0.55f));
        }
        E7.m_2 badge = new E7.m_2(label, labelColor, new n0.w_2(n0.w_2.d));
        // The status-dependent color is read back as badge.b and goes into the modifier chain with
        // n0.Q.a. badge.c supplies the third argument of q5_2.b.
        q5_2.b((String) badge.a, androidx.compose.foundation.layout.a_2.m(androidx.compose.foundation.a_2.b(t6_2.a(modifier, e_2.a(999)), ((n0.w_2) badge.b).a, n0.Q.a), 6, 3), ((n0.w_2) badge.c).a, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((s5_2) composerImpl.k(t5_2.a)).o, composerImpl, 0, 0, 65528);
        p0_2 endScope = composerImpl.u();
        if (endScope != null) {
            endScope.d = new a_2(review, modifier, changed, defaults, 1);
        }
    }

    /**
     * a and b forward to these two lambdas. Each calls AvatarFaceReviewBadge again with the same
     * review, modifier and defaults, passes changed ORed with 1 through U.d_2.V, and ignores its
     * last int.
     */
    private static final E7.o_2 AvatarFaceReviewBadge$lambda$0(AvatarFaceReview review, g0.q_2 modifier, int changed, int defaults, U.m_2 composer, int ignoredFlags) {
        AvatarFaceReviewBadge(review, modifier, composer, U.d_2.V(changed | 1), defaults);
        return E7.o_2.a;
    }

    private static final E7.o_2 AvatarFaceReviewBadge$lambda$1(AvatarFaceReview review, g0.q_2 modifier, int changed, int defaults, U.m_2 composer, int ignoredFlags) {
        AvatarFaceReviewBadge(review, modifier, composer, U.d_2.V(changed | 1), defaults);
        return E7.o_2.a;
    }

    public static E7.o_2 a(AvatarFaceReview review, g0.q_2 modifier, int changed, int defaults, U.m_2 composer, int ignoredFlags) {
        return AvatarFaceReviewBadge$lambda$0(review, modifier, changed, defaults, composer, ignoredFlags);
    }

    public static E7.o_2 b(AvatarFaceReview review, g0.q_2 modifier, int changed, int defaults, U.m_2 composer, int ignoredFlags) {
        return AvatarFaceReviewBadge$lambda$1(review, modifier, changed, defaults, composer, ignoredFlags);
    }
}
