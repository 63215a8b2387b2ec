/**
 * Declares no members; implementing types only gain this type.
 */
public abstract interface Marker {
}
