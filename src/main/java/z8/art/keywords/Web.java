package z8.art.keywords;

import z8.art.aut.UIBase;

// SKELETON: replaced by the keywords helper.
public class Web extends UIBase {
}
