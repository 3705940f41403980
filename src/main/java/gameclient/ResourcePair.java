package gameclient;

import script.EffectCommand;

/**
 * Immutable pairing of an effect command with the resource it uses.
 */
final class ResourcePair {
   public final EffectCommand effect;
   public final Object resource;

   public ResourcePair(EffectCommand effect, Object resource) {
      this.effect = effect;
      this.resource = resource;
   }
}
