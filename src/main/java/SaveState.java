/*
 * Snapshot of player progress: health, ammo, the gun and boss flags, the collected values per name
 * and a set of objects. write and read share one fixed binary layout, with the collected table
 * first and then the scalars. The objects never go into the stream and must be supplied by the
 * caller on read.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class SaveState {

	public final int health;
	public final int maxHealth;
	public final int ammo;
	public final boolean hasGun;
	public final boolean beatFirstBoss;
	public final Iterable<Prunable> objects;
	public final MultiMap<String, Integer> collected;

	/**
	 * The parameter order puts hasGun and beatFirstBoss before ammo, unlike the stream layout.
	 */
	public SaveState(int health, int maxHealth, boolean hasGun, boolean beatFirstBoss, int ammo,
			Iterable<Prunable> objects, MultiMap<String, Integer> collected) {
		this.health = health;
		this.maxHealth = maxHealth;
		this.hasGun = hasGun;
		this.beatFirstBoss = beatFirstBoss;
		this.ammo = ammo;
		this.objects = objects;
		this.collected = collected;
	}

	/**
	 * Reads fields in exactly the order write emits them; changing one side without the other
	 * misreads every later field.
	 */
	private SaveState(DataInput in, ArrayList<Prunable> objects) throws IOException {
		collected = MultiMap.makeTreeMap();
		readCollected(in);
		health = in.readInt();
		maxHealth = in.readInt();
		ammo = in.readInt();
		hasGun = in.readBoolean();
		beatFirstBoss = in.readBoolean();
		this.objects = objects;
	}

	private void readCollected(DataInput in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			int valueCount = in.readInt();
			for (int j = 0; j < valueCount; j++) {
				int v = in.readInt();
				collected.put(name, v);
			}
		}
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(collected.entrySet().size());
		for (java.util.Map.Entry<String, ? extends Collection<Integer>> e : collected.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeInt(e.getValue().size());
			for (int v : e.getValue()) {
				out.writeInt(v);
			}
		}
		out.writeInt(health);
		out.writeInt(maxHealth);
		out.writeInt(ammo);
		out.writeBoolean(hasGun);
		out.writeBoolean(beatFirstBoss);
	}

	public static SaveState read(DataInput in, ArrayList<Prunable> copies) throws IOException {
		return new SaveState(in, copies);
	}

}
