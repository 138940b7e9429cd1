package unnamed;

/**
 * PURPOSE: Simple extension to a tag tree that associates a boolean
 *          for use in flagging/selecting the node
 */
public final class FlaggedNode extends TagTables
{
   public final TextStyle children = new TextStyle();
   public final boolean leaf;
   
   /**
    * leaf is set at construction and cannot change afterwards.
    */
   public FlaggedNode(boolean leaf)
   {
      this.leaf = leaf;
   }
}
