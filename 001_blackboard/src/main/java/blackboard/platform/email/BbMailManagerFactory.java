package blackboard.platform.email;

/**
 * Creates {@link BbMail} messages.
 */
public class BbMailManagerFactory
{
  /**
   * The factory holds no state; every createMessage returns an independent message.
   */
  private static final BbMailManagerFactory INSTANCE = new BbMailManagerFactory();

  private BbMailManagerFactory()
  {
  }

  public static BbMailManagerFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return a new, empty message
   */
  public BbMail createMessage()
  {
    return new BbMail();
  }
}
