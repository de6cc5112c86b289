package info.selmevia.calendar;

import java.util.Calendar;

/**
 * Works out a day's almanac: the four pillars (year from the Beginning of Spring, month from the
 * solar term that opens it), the day officer with its suitable and unsuitable activities, lucky
 * hours and directions, the clash, the Peng Zu taboos, the lunar mansion, and the days on which
 * no big matter should be done (year break, four split, four end, upper new moon).
 */
public class DayInfoLoader {
    private static final String[] DIRECTIONS = {"正北", "東北", "正東", "東南", "正南", "西南", "正西", "西北"};
    // per day stem, an index into DIRECTIONS: fortune, joy, wealth, yang noble, yin noble
    private static final String[] DIRECTION_TABLES = {"3322045576", "1754317543", "1155002244", "5567104123", "1076551432"};

    // the twelve day officers (build, remove, full ... close), in the order they follow the month branch
    private static final String[] OFFICER_GOOD = {
            "出行 上任 會友 上書 求職", "祭祀 沐浴 掃舍 求醫 治病", "祭祀 祈福 開市 交易 納財",
            "祭祀 修飾垣牆 平治道塗", "祭祀 祈福 嫁娶 立券 交易 納畜", "祭祀 捕捉 造屋 立券 嫁娶",
            "破屋 壞垣 求醫 治病", "祭祀 祈福 安床 交易 納畜", "嫁娶 開市 入學 移徙 動土 安床 立券 交易",
            "祭祀 求嗣 納財 捕捉 栽種 交易", "祭祀 祈福 入學 開市 上任 出行 修造", "祭祀 築堤 補垣 塞穴 安葬"};
    private static final String[] OFFICER_BAD = {
            "動土 開倉 嫁娶 安葬", "嫁娶 出行 赴任 移徙", "栽種 下葬 赴任 服藥",
            "嫁娶 移徙 開市 安葬", "訴訟 出行 移徙 栽種", "開市 出行 移徙 開倉",
            "嫁娶 開市 出行 移徙 動土 安葬", "登高 行船 出行 移徙", "訴訟",
            "出行 安葬 放債 動土", "安葬 動土 伐木", "開市 出行 上任 求醫 嫁娶"};

    private static final String[] PENG_STEM = {"甲不開倉財物耗散", "乙不栽植千株不長", "丙不修灶必見災殃",
            "丁不剃頭頭必生瘡", "戊不受田田主不祥", "己不破券二比並亡", "庚不經絡織機虛張", "辛不合醬主人不嘗",
            "壬不汲水更難提防", "癸不詞訟理弱敵強"};
    private static final String[] PENG_BRANCH = {"子不問卜自惹禍殃", "丑不冠帶主不還鄉", "寅不祭祀神鬼不嘗",
            "卯不穿井水泉不香", "辰不哭泣必主重喪", "巳不遠行財物伏藏", "午不苫蓋屋主更張", "未不服藥毒氣入腸",
            "申不安床鬼祟入房", "酉不會客醉坐顛狂", "戌不吃犬作怪上床", "亥不嫁娶不利新郎"};

    /** The four pillars year, month, day, hour: 8 characters. */
    public String ganZhiDay = "";
    /** The Peng Zu taboos of the day's stem and branch. */
    public String pangRule = "";
    /** The day's lunar mansion, one of ConstellationNames.names. */
    public String starMansion = "";

    /** The almanac of the day (and hour) of c. */
    public DayInfo getDayInfo(Calendar c) {
        int jdn = LunarConverter.jdn(c);
        int yearIndex = GanzhiProvider.yearIndex(jdn);
        int yearStem = yearIndex % 10;
        int yearBranch = yearIndex % 12;
        int monthIndex = GanzhiProvider.monthIndex(jdn);
        int monthBranch = monthIndex % 12;
        int dayIndex = GanzhiProvider.dayIndex(jdn);
        int dayStem = dayIndex % 10;
        int dayBranch = dayIndex % 12;
        int hourBranch = (c.get(Calendar.HOUR_OF_DAY) + 1) / 2 % 12;
        int hourStem = (dayStem % 5 * 2 + hourBranch) % 10;

        ganZhiDay = GanzhiProvider.name(yearIndex) + GanzhiProvider.name(monthIndex) + GanzhiProvider.name(dayIndex)
                + GanzhiProvider.STEMS.charAt(hourStem) + GanzhiProvider.BRANCHES.charAt(hourBranch);
        pangRule = PENG_STEM[dayStem] + " " + PENG_BRANCH[dayBranch];
        starMansion = ConstellationNames.names[(jdn + 1) % 28];

        DayInfo info = new DayInfo();
        int officer = mod(dayBranch - monthBranch, 12);
        info.canDo = OFFICER_GOOD[officer];
        info.cannotDo = OFFICER_BAD[officer];
        info.conflictDay = GanzhiProvider.name(dayIndex);
        info.conflictIndex = (dayBranch + 6) % 12;
        info.conflictAnimal = String.valueOf(GanzhiProvider.ANIMALS.charAt(info.conflictIndex));
        info.directions = new String[5];
        for (int i = 0; i != 5; i++) {
            info.directions[i] = DIRECTIONS[DIRECTION_TABLES[i].charAt(dayStem) - '0'];
        }
        // yellow-path hours: Green Dragon starts at branch 2 * dayBranch + 8, then Bright Hall,
        // Golden Coffer, Heavenly Virtue, Jade Hall and Life Star at these offsets
        int start = (2 * dayBranch + 8) % 12;
        int[] offsets = {0, 1, 4, 5, 7, 10};
        info.goodHours = new int[6];
        for (int i = 0; i != 6; i++) {
            info.goodHours[i] = (start + offsets[i]) % 12;
        }
        java.util.Arrays.sort(info.goodHours);

        info.yearBreak = dayBranch == (yearBranch + 6) % 12;
        // the day before an equinox or solstice (four split) or before the first day of a season (four end)
        int[] terms = SolarTermCalc.termDays(LunarConverter.fromJdn(jdn + 1)[0]);
        for (int k = 2; k < 24; k += 3) {
            if (terms[k] == jdn + 1) {
                info.fourSplit = k % 6 == 5;
                info.fourEnd = k % 6 == 2;
            }
        }
        // upper new moon: the day the year stem names (Jia year Gui-Hai, Yi year Ji-Si ...)
        info.upsor = dayStem == mod(9 - 4 * yearStem, 10) && dayBranch == (yearStem % 2 == 0 ? 11 : 5);
        return info;
    }

    private static int mod(int a, int n) {
        return ((a % n) + n) % n;
    }
}
