package com.selvoro.inapp.kidspaint;

public final class R {
    public static final class anim {
        public static final int inapp_kidspaint_slide_in_left = 2130968580;
        public static final int inapp_kidspaint_slide_out_left = 2130968581;
    }

    public static final class drawable {
        public static final int inapp_kidspaint_btn_save = 2130838785;
        public static final int inapp_kidspaint_btn_share = 2130838786;
        public static final int inapp_kidspaint_toolbar_color = 2130838787;
        public static final int inapp_kidspaint_toolbar_color_clear = 2130838788;
        public static final int inapp_kidspaint_toolbar_eraser = 2130838789;
        public static final int inapp_kidspaint_toolbar_fill = 2130838790;
        public static final int inapp_kidspaint_toolbar_open = 2130838791;
        public static final int inapp_kidspaint_toolbar_pen1 = 2130838792;
        public static final int inapp_kidspaint_toolbar_pen2 = 2130838793;
        public static final int inapp_kidspaint_toolbar_pen3 = 2130838794;
        public static final int inapp_kidspaint_toolbar_pen4 = 2130838795;
        public static final int inapp_kidspaint_toolbar_reset = 2130838796;
        public static final int inapp_kidspaint_toolbar_undo_active = 2130838797;
        public static final int inapp_kidspaint_toolbar_undo_inactive = 2130838798;
    }

    public static final class id {
        public static final int FrameLayoutKidsPaintMain = 2131493082;
        public static final int GridViewStickerRespository = 2131493102;
        public static final int ImageViewKidsPaintSave = 2131493100;
        public static final int ImageViewKidsPaintShare = 2131493099;
        public static final int ImageViewKidsPaintShareContent1 = 2131493097;
        public static final int ImageViewKidsPaintShareContent2 = 2131493098;
        public static final int ImageViewKidsPaintToolbarColor = 2131493088;
        public static final int ImageViewKidsPaintToolbarEraser = 2131493089;
        public static final int ImageViewKidsPaintToolbarFill = 2131493087;
        public static final int ImageViewKidsPaintToolbarOpen = 2131493085;
        public static final int ImageViewKidsPaintToolbarPen = 2131493086;
        public static final int ImageViewKidsPaintToolbarReset = 2131493091;
        public static final int ImageViewKidsPaintToolbarUndo = 2131493090;
        public static final int LinearLayoutKidsPaintMainAd = 2131493083;
        public static final int LinearLayoutStickerNavigation = 2131493096;
        public static final int LinearLayoutStickerRespositoryCategory = 2131493101;
        public static final int LinearLayoutToolbar = 2131493084;
        public static final int LinearLayoutToolbarContentColor = 2131493092;
        public static final int LinearLayoutToolbarContentColor1 = 2131493093;
        public static final int LinearLayoutToolbarContentColor2 = 2131493094;
        public static final int LinearLayoutToolbarContentColor3 = 2131493095;
    }

    public static final class layout {
        public static final int inapp_kidspaint_main = 2130903060;
        public static final int inapp_kidspaint_respository = 2130903061;
    }

    public static final class raw {
        public static final int inapp_textviewer_jokes_animal_es = 2131099718;
        public static final int inapp_textviewer_jokes_animal_it = 2131099719;
        public static final int inapp_textviewer_jokes_car_de = 2131099720;
        public static final int inapp_textviewer_jokes_de = 2131099721;
        public static final int inapp_textviewer_jokes_en = 2131099722;
        public static final int inapp_textviewer_jokes_es = 2131099723;
        public static final int inapp_textviewer_jokes_it = 2131099724;
        public static final int inapp_textviewer_jokes_job_de = 2131099725;
        public static final int inapp_textviewer_jokes_job_es = 2131099726;
        public static final int inapp_textviewer_jokes_military_de = 2131099727;
        public static final int inapp_textviewer_jokes_military_en = 2131099728;
        public static final int inapp_textviewer_jokes_misc_de = 2131099729;
        public static final int inapp_textviewer_jokes_misc_en = 2131099730;
        public static final int inapp_textviewer_jokes_misc_es = 2131099731;
        public static final int inapp_textviewer_jokes_misc_it = 2131099732;
        public static final int inapp_textviewer_jokes_paradox_es = 2131099733;
        public static final int inapp_textviewer_jokes_paradox_it = 2131099734;
        public static final int inapp_textviewer_jokes_police_it = 2131099735;
        public static final int inapp_textviewer_jokes_puzzle_es = 2131099736;
        public static final int inapp_textviewer_jokes_school_es = 2131099737;
        public static final int inapp_textviewer_jokes_super_es = 2131099738;
        public static final int inapp_textviewer_jokes_waiter_en = 2131099739;
        public static final int inapp_textviewer_jokes_weather_en = 2131099740;
        public static final int inapp_textviewer_jokes_what_en = 2131099741;
        public static final int inapp_textviewer_knowledge_all_de = 2131099742;
        public static final int inapp_textviewer_knowledge_all_en = 2131099743;
        public static final int inapp_textviewer_knowledge_all_es = 2131099744;
        public static final int inapp_textviewer_knowledge_all_it = 2131099745;
        public static final int inapp_textviewer_knowledge_de = 2131099746;
        public static final int inapp_textviewer_knowledge_en = 2131099747;
        public static final int inapp_textviewer_knowledge_es = 2131099748;
        public static final int inapp_textviewer_knowledge_it = 2131099749;
    }

    public static final class string {
        public static final int all_cancel = 2131165270;
        public static final int all_ok = 2131165191;
        public static final int all_yes = 2131165234;
        public static final int inapp_kidspaint_image_text = 2131165273;
        public static final int inapp_kidspaint_reset_text = 2131165272;
        public static final int inapp_kidspaint_reset_title = 2131165271;
        public static final int inapp_kidspaint_save_text = 2131165275;
        public static final int inapp_kidspaint_save_title = 2131165274;
    }
}
