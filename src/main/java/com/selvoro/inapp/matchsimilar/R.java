package com.selvoro.inapp.matchsimilar;

public final class R {
    public static final class anim {
        public static final int inapp_matchsimilar_scale_out = 2130968582;
    }

    public static final class drawable {
        public static final int all_clear = 2130837518;
        public static final int game_back = 2130837695;
        public static final int inapp_matchsimilar_category_background = 2130838799;
        public static final int inapp_matchsimilar_facebook = 2130838800;
        public static final int inapp_matchsimilar_finish = 2130838801;
        public static final int inapp_matchsimilar_logo = 2130838802;
        public static final int inapp_matchsimilar_marked = 2130838803;
        public static final int inapp_matchsimilar_unmarked = 2130838804;
    }

    public static final class id {
        public static final int ImageViewInAppMatchSimilarAppSpot1 = 2131493114;
        public static final int ImageViewInAppMatchSimilarAppSpot2 = 2131493116;
        public static final int ImageViewInAppMatchSimilarBack = 2131493104;
        public static final int ImageViewInAppMatchSimilarBackground = 2131493103;
        public static final int ImageViewInAppMatchSimilarFacebook = 2131493115;
        public static final int LinearLayoutInAppMatchSimilarAd = 2131493112;
        public static final int LinearLayoutInAppMatchSimilarAdBlock = 2131493113;
        public static final int LinearLayoutInAppMatchSimilarCategories = 2131493117;
        public static final int LinearLayoutInAppMatchSimilarFields = 2131493109;
        public static final int LinearLayoutInAppMatchSimilarSpace = 2131493110;
        public static final int TextViewInAppMatchSimilarCountdown = 2131493111;
        public static final int TextViewInAppMatchSimilarTime = 2131493107;
        public static final int TextViewInAppMatchSimilarTimeRec = 2131493108;
        public static final int TextViewInAppMatchSimilarTry = 2131493105;
        public static final int TextViewInAppMatchSimilarTryRec = 2131493106;
    }

    public static final class layout {
        public static final int inapp_matchsimilar_activity = 2130903062;
        public static final int inapp_matchsimilar_category = 2130903063;
    }

    public static final class raw {
        public static final int inapp_matchsimilar_correct = 2131099706;
        public static final int inapp_matchsimilar_countdown = 2131099707;
        public static final int inapp_matchsimilar_won = 2131099708;
        public static final int inapp_matchsimilar_wrong = 2131099709;
    }

    public static final class string {
        public static final int inapp_matchsimilar_time = 2131165185;
        public static final int inapp_matchsimilar_time_rec = 2131165187;
        public static final int inapp_matchsimilar_try = 2131165184;
        public static final int inapp_matchsimilar_try_rec = 2131165186;
        public static final int inapp_matchsimilar_won_button = 2131165190;
        public static final int inapp_matchsimilar_won_newrecord = 2131165189;
        public static final int inapp_matchsimilar_won_title = 2131165188;
    }
}
