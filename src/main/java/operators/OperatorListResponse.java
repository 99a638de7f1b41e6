package operators;

/** Top-up operator list reply (523): currency, operators and each operator's top-ups. */
public class OperatorListResponse {
    public Object currency;
    public Object operators;
    public Object topUpsByOperator;
}
