package info.selmevia.calendar;

/**
 * The 28 lunar mansions, from the Emptiness mansion round the ring: four of the Black Tortoise, then
 * the White Tiger, Vermilion Bird and Azure Dragon groups, and the Tortoise's first three.
 */
public class ConstellationNames {
    public static final String[] names = {
            "虛", "危", "室", "壁", "奎", "婁", "胃", "昴", "畢", "觜", "參", "井", "鬼", "柳",
            "星", "張", "翼", "軫", "角", "亢", "氐", "房", "心", "尾", "箕", "斗", "牛", "女"};
}
