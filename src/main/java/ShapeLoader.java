/**
 * Loader hint for MeshShape; carries no data (callers pass null).
 */
public class ShapeLoader {
}
