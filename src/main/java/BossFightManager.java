/**
 * Base boss-fight behaviour with defaults: no cinematic, so the player can move and leave the
 * room, flashlight lighting, zero boss health and ammo, and never prunable. The static factory
 * make builds a CloneBossFight from a "clone" descriptor and throws for any other kind.
 */
public class BossFightManager implements Prunable {

    public boolean playerCanMove() {
        return !isCinematic();
    }
    
    public boolean isCinematic() {
        return false;
    }
    
    public boolean canExitRoom() {
        return playerCanMove();
    }
    
    public LightingType getLightingType() {
        return LightingType.FLASHLIGHT;
    }

    @Override
    public boolean canPrune() {
        return false;
    }

    public double getBossHealth() {
        return 0;
    }
    
    public int getBossAmmo() {
        return 0;
    }
    
    /**
     * For "clone", the rest is four comma-separated integers x,y,width,height, with x and y offset
     * by the origin; e.g. origin (10,5) and "2,3,8,6" give Rect(12,8,8,6).
     */
    public static BossFightManager make(Map map, String info, int originX, int originY) {
        String[] pair = Note.parsePair(info);
        if (pair[0].equals("clone")) {
            info = pair[1];
            String[] parts = info.split(",");
            int[] nums = new int[parts.length];
            for (int i = 0; i < parts.length; i++) nums[i] = Integer.parseInt(parts[i]);
            return new CloneBossFight(map, new Rect(originX + nums[0], originY + nums[1], nums[2], nums[3]));
        }
        else {
            throw new RuntimeException();
        }
    }
    
}
