/*
 * One run of the game for ProgressTest, with the record store in files: "save N" stores progress N
 * through GameCanvas.saveProgress, "read" prints the progress the game loaded and how far level
 * select lets the cursor go.
 */
public class ProgressRun {
    public static void main(String[] args) throws Exception {
        Phone.start("file");
        Phone.waitScreen(16, 200);
        if (args[0].equals("save")) {
            Phone.set("GameCanvas", "savedProgress", Integer.valueOf(args[1]));
            Phone.type("GameCanvas").getMethod("saveProgress").invoke(null);
        } else {
            Phone.mainMenu();
            Phone.choose(0);
            for (int i = 0; i < 7; i++) {
                Phone.press(54);
            }
            System.out.println("progress " + Phone.get("GameCanvas", "savedProgress") + " slot " + Phone.get("GameCanvas", "selectedLevel"));
        }
        System.exit(0);
    }
}
