import org.junit.After;

/** A test that plays on a phone, quit after the test. */
abstract class Played {
    protected Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }
}
