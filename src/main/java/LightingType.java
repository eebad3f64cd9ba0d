/**
 * Names three lighting modes; no behaviour is attached to them here.
 */
public enum LightingType {
	FLASHLIGHT,
	SEE_ALL,
	NONE
}
