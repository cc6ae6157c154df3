/**
 * Options for AnimatedSprite; carries no data (callers pass null).
 */
public class AnimationOptions {
}
