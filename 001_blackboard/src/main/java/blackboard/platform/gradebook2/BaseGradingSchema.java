/*
 * Maps a grading schema row of the gradebook_translator table and converts between stored numeric
 * scores and the text shown for them. The nested Type enum does the conversion: each constant
 * turns a score and its points possible into display text, using a list of GradingSchemaSymbol
 * bands for letter grades, and parses entered text back into a score. In most constants the
 * three-argument getSchemaValue looks up the current locale from LocaleManagerFactory and passes
 * it to the four-argument form; COMPLETE goes the other way and ignores the locale. The outer
 * class holds the id, title, scale type and three flag columns behind plain accessors.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Grading schema object
 *
 */
@Table("gradebook_translator")
public class BaseGradingSchema extends AbstractIdentifiable {
    @Column("pk1")
    @PrimaryKey
    private Id _gradingSchemaPk1Id;

    @Column(value = "title", multiByte=true)
    private String _title;

    /**
     * Persisted as one of the short letters listed in the EnumValueMapping on Type.
     */
    @Column("scale_type")
    private Type _scaleType;

    
    
    private class GradeAndScore
    {
        private double _score;
        private String _grade;

          public GradeAndScore(double score, String grade) {
                _score = score;
                _grade = grade;
         }
         public double getScore()
         {
         return _score;
         }
        
        public String getGrade()
        {
            return _grade;
        }
             
    }
    
    /**
     * The mapped values follow the constant order and equal each constant's short name, so the
     * scale_type column stores P, S, T, X or C.
     */
    @EnumValueMapping(values = { "P", "S", "T", "X", "C" })
    public static enum Type {
        PERCENT("P", "Percentage.title") {
            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
            }

            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
                // A zero points possible would divide by zero, so it is treated like a missing
                // score and gives an empty string.
                if (score != null && pointsPossible != 0.0d) {
                    // Score and points possible are each passed through Rounder.round5 before
                    // dividing; for example 45 out of 60 gives 75, printed with two decimals in
                    // the given locale as 75.00%.
                    double percent = Rounder.round5(score.doubleValue()) / Rounder.round5(pointsPossible) * 100.0d;
                    return String.format(bbLocale.getLocaleObject(), "%.2f", Rounder.round(percent)) + "%";
                } else {
                    return "";
                }
            }

            @Override
            public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                if (value != null && pointsPossible != 0.0d) {
                    // Every percent sign is stripped so both 80 and 80% parse; the number is then
                    // scaled back to points, for example 80 with 50 points possible gives 40.
                    value = value.replace("%", "");
                    try {
                        return LocaleManagerFactory.getInstance().getLocale().parseNumber(value) * pointsPossible / 100.0d;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        },
        SCORE("S", "Score.title") {
            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
            }

            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
                if (score == null) {
                    return "";
                }
                // Picks the fewest fraction digits, from 2 up to 5, whose rounding leaves the
                // score unchanged; a whole score such as 8 passes the first test and shows two
                // digits, and a score that fails round, round3 and round4 is printed with five.
                if (Rounder.round(score.doubleValue()) == score.doubleValue()) {
                    return LocalizationUtil.formatNumberWithSpecifiedDigits(score.doubleValue(), 10, 1, 2, 2);
                } else if (Rounder.round3(score.doubleValue()) == score.doubleValue()) {
                    return LocalizationUtil.formatNumberWithSpecifiedDigits(score.doubleValue(), 10, 1, 3, 3);
                } else if (Rounder.round4(score.doubleValue()) == score.doubleValue()) {
                    return LocalizationUtil.formatNumberWithSpecifiedDigits(score.doubleValue(), 10, 1, 4, 4);
                } else {
                    return LocalizationUtil.formatNumberWithSpecifiedDigits(score.doubleValue(), 10, 1, 5, 5);
                }
            }

            @Override
            public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                // Points possible is ignored here; empty or unparseable input gives null rather
                // than a score.
                if (StringUtil.isEmpty(value)) {
                    return null;
                }
                try {
                	return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
              } catch (NumberFormatException e) {
                    return null;
                }
            }
        },
        TABULAR("T", "Letter.title") {
            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
            }

            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
                if (score != null && pointsPossible != 0.0d) {
                    // Fallback text is the raw score with two decimals, not the percentage, and is
                    // returned when no band matches, including when the symbol list is empty.
                    String value = String.format(bbLocale.getLocaleObject(), "%.2f", score);

                    double percentValue = Rounder.round5(score.doubleValue()) / Rounder.round5(pointsPossible) * 100.0d;
                    percentValue = Rounder.round(percentValue);

                    // check the upper and lower bound
                    int symbolsLen = symbols.size();
                    int symbolsCnt = 0;
                    for (GradingSchemaSymbol symbol : symbols) {
                        symbolsCnt++;
                        
                        // A percentage inside a band's inclusive bounds takes that symbol. The
                        // first symbol also absorbs any percentage above its upper bound and the
                        // last absorbs any below its lower bound, which suits a list ordered from
                        // the top band down. For example, with bands A 90 to 100 and F 0 to 59.99,
                        // a percentage of 105 gives A, while a value lying in a gap between two
                        // middle bands falls through to the raw score.
                        if (percentValue >= symbol.getLowerBound() && percentValue <= symbol.getUpperBound()) {
                            return symbol.getSymbol();
                        } else if (1 == symbolsCnt && percentValue > symbol.getUpperBound()) {
                        	return symbol.getSymbol();
                        } else if (symbolsLen == symbolsCnt && percentValue < symbol.getLowerBound()) {
                        	return symbol.getSymbol();
                        }
                        // else continue
                    }

                    return value;
                } else {
                    return "";
                }
            }

            @Override
            public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                if (value != null && pointsPossible != 0.0d) {
                    try {
                        // Numeric input is returned as a raw score with no scaling by points
                        // possible; only when parsing fails is the text matched against symbol
                        // names, exactly and case-sensitively.
                        return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
                    } catch (NumberFormatException e) {
                        for (GradingSchemaSymbol symbol : symbols) {
                            if (symbol.getSymbol().equals(value)) {
                                // The symbol's absolute translation is a percentage of points
                                // possible; for example, a translation of 95 with 20 points
                                // possible gives 19. When no symbol matches, execution falls
                                // through to the null below.
                                return symbol.getAbsoluteTranslation() * pointsPossible / 100.0d;
                            }
                        }
                    }
                }
                return null;
            }

        },
        TEXT("X", "Text.title") {
            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
            }

            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
                if (score == null) {
                    return "";
                }
                // The text scale still shows the numeric score, to two decimals.
                return String.format(bbLocale.getLocaleObject(), "%.2f", score);
            }

            @Override
            public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                if (StringUtil.isEmpty(value)) {
                    // Unlike SCORE, empty or unparseable text gives 0.0 instead of null.
                    return 0.0d;
                }
                try {
                    return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
                } catch (NumberFormatException e) {
                    return 0.0d;
                }
            }
        },
        COMPLETE("C", "Complete/Incomplete.title") {
            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                BundleManager bundleMgr = null;

                try {
                    // The bundle lookup runs before the null check, so a failed lookup throws
                    // IllegalStateException even for a null score.
                    bundleMgr = BundleManagerFactory.getInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("Error looking up BundleManager Service");
                }
                BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

                // Any non-null score, including 0, is shown as the localized complete text.
                if (score != null) {
                    return bundle.getString("gradebook.complete");
                } else {
                    return "";
                }
            }

            @Override
            public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale) {
                // The locale argument is dropped; the text comes from the bundle's own locale
                // handling.
                return getSchemaValue(score, pointsPossible, symbols);
            }

            @Override
            public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols) {
                // Complete/incomplete text never maps back to a number, so every call throws.
                throw new UnsupportedOperationException("Complete value cannot be mapped to a score");
            }

        };

        // SCORE is the fallback scale type.
        public final static Type DEFAULT = SCORE;

        private final String _shortName;
        private final String _title;

        Type(String shortName, String title) {
            _shortName = shortName;
            _title = title;
        }

        public String getShortName() {
            return _shortName;
        }

        public String getTitle() {
            return _title;
        }

        // Linear scan over the constants; an unknown or null short name gives null.
        public static Type fromShortName(String shortName) {
            for (Type type : Type.values()) {
                if (type.getShortName().equals(shortName)) {
                    return type;
                }
            }

            return null;
        }

        // Compares against the bundle keys such as Percentage.title, not localized text; no match
        // gives null.
        public static Type fromTitle(String title) {
            for (Type type : Type.values()) {
                if (type.getTitle().equals(title)) {
                    return type;
                }
            }

            return null;
        }

        public abstract String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols);

        public abstract String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale);

        public abstract Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols);
        
    }
    
    /**
     * New schemas default to tabular and numeric, and not percentage.
     */
    @Column("table_ind")
    private boolean _tabular = true;

    @Column("percentage_ind")
    private Boolean _percentage = false;

    @Column("numeric_ind")
    private Boolean _numeric = true;

    public Id getGradingSchemaId() {
        return _gradingSchemaPk1Id;
    }

    public void setGradingSchemaId(Id schemaId) {
        _gradingSchemaPk1Id = schemaId;
    }

    public Type getScaleType() {
        return _scaleType;
    }

    public void setScaleType(Type type) {
        _scaleType = type;
    }

    /**
     * Validation allows titles of at most 64 characters and rejects null; the message keys resolve
     * against the gradebook2 bundle.
     */
    @Length(max = 64, message = "grading.schema.validation.title.length")
    @NotNull(message = "grading.schema.validation.title.not.null", bundle = "gradebook2")
    public String getTitle() {
        return _title;
    }

    public String getLocalizedTitle() {
        // The stored title is used as the lookup key in the gradebook2 bundle.
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
        return bundle.getStringWithDefault(getTitle());
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getExternalId() {
        // Built from the inherited identifiable id, not from the field set by setGradingSchemaId.
        return getId().toExternalString();
    }

    public boolean isTabular() {
        return _tabular;
    }

    public void setTabular(boolean tabular) {
        _tabular = tabular;
    }

    public boolean isPercentage() {
        return _percentage;
    }

    public void setPercentage(boolean percentage) {
        _percentage = percentage;
    }

    public boolean isNumeric() {
        return _numeric;
    }

    public void setNumeric(boolean numeric) {
        _numeric = numeric;
    }
}
