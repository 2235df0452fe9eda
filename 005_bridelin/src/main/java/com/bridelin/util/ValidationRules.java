package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ApirunUtility.Rules;
import com.bridelin.util.api.ScriptArgumentPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.lang3.StringUtils;

/**
 * Validation rules is a class that is used to hold all relationships 
 * between all options in a given usage. These relationships created
 * rules that are used to validate given command line arguments.
 * 
 */
public class ValidationRules
{ 
   static
   {
	   ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/ValidationRules.java#3 $");
   }

   /**
    * <p>
    * Adds a new rule to the validation rules for the given master option
    * and it's logical relationship to the given dependent options. All
    * logical relationships are described by the ApirunUtility.Rules enumeration.
    * </p>
    * @param p_masterOption is the option that "owns" the logical relationship.
    * @param p_rule is the logical relationship object.
    * @param p_dependentOptions are the dependent options that "result" from the
    * logical relationship.
    */
   public void addRule(ScriptArgumentPattern p_masterOption, Rules p_rule, Set<ScriptArgumentPattern> p_dependentOptions)
   {
      // Validators are held in a set, so adding the same master, rule and dependent twice keeps a
      // single validator.
      Set<Validator> l_targetValidators = m_validators;
      if(l_targetValidators != null)
      {
         // An empty dependent set adds nothing.
         for (ScriptArgumentPattern l_dependent : p_dependentOptions)
         {
            Set<Validator> l_validators = createValidators(p_masterOption, l_dependent, p_rule);
            l_targetValidators.addAll(l_validators);
         }
      }
   }

   /**
    * <p>
    * Validates the given command line object using the rules stored in this
    * object.
    * </p>
    * @param p_commandLine is the command line object to validate.
    */
   public void validate(CommandLine p_commandLine) throws BridelinException
   {
      // Validate each option on the command line separately. 
      for (Option l_option : p_commandLine.getOptions())
      {
         // Run each validation type against the option
         validateAllowRules(l_option);
         validateRequireRules(l_option, p_commandLine);
         validateDenyRules(l_option, p_commandLine);
      }
   }

   /**
    * <p>
    * Used to determine if the validation of the rules found any errors.
    * </p>
    * @return true if validation found errors otherwise false.
    */
   public boolean hasErrors()
   {
      return !m_errors.isEmpty();
   }

   /**
    * <p>
    * If the validation found errors, you can use this method to output errors
    * to the user.
    * </p>
    * @return and iterator to the string that contains errors.
    */
   public Iterator<String> getErrorLines()
   {
      return m_errors.iterator();
   }
   
   public List<ScriptArgumentPattern> getRelatedOptions(ScriptArgumentPattern p_master, Rules p_rule)
   {
      List<ScriptArgumentPattern> l_slaves = new ArrayList<ScriptArgumentPattern>();
      // Validators are "a" stored relationship between two arguments (a master and a slave).
      // We've been asked to match up a slave with the supplied master and the rule......so
      // we will iterate the stored list of validators and find the corresponding slave objects
      // for the supplied parameters.
      for(Validator l_validator : m_validators)
      {
         ScriptArgumentPattern l_master = l_validator.getMaster();
         if(l_master.equals(p_master) && l_validator.getRule().equals(p_rule))
         {
            l_slaves.add(l_validator.getSlave());
         }
      }
      return l_slaves;
   }
   
   /**
    * <p>
    * Validates the allow rules for the supplied option. The rule is defined
    * in that the given option can only exist in the usage type if another
    * option exist in association with the given option. The option can not
    * exist independent from the associated option.
    * </p> 
    * @param p_option is the option to validate.
    */
   private void validateAllowRules(Option p_option)
   {
      // first check to see if this argument pattern is allowed in the current usage.
      Set<Validator> l_matchingPatterns = getSlaveValidators(p_option, ApirunUtility.Rules.ALLOWS, ApirunUtility.Rules.REQUIRES);
      // An option that is not the slave of any ALLOWS or REQUIRES rule is rejected outright,
      // naming its value when it has a non-blank one.
      if(l_matchingPatterns.isEmpty())
      {
         // no rule allows this pattern in the current usage.
         String l_optionValue = "";
         // An option without an argument keeps the empty string, which is reported as having no
         // value.
         if (p_option.hasArg()) 
         {
            l_optionValue = p_option.getValue();
         }
         if(StringUtils.isBlank(l_optionValue))
         {
            m_errors.add("Option \"" + p_option.getOpt() + "\" is not allowed for this usage type.");
         }
         else
         {
            m_errors.add("Option \"" + p_option.getOpt() + "\" with value \"" + l_optionValue + "\" is not allowed for this usage type.");
         }
      }
      else
      {
         // rules exist -- do a pattern match
         for(Validator l_validator : l_matchingPatterns)
         {
            // getSlaveValidators already kept only validators whose slave matches this option, so
            // this loop returns on its first validator whenever the set is non-empty.
            if(l_validator.getSlave().matches(p_option))
            {
               // At least one pattern has matched......we are OK!
               return;
            }
         }
         String l_optionValue = "";
         if (p_option.hasArg()) 
         {
            l_optionValue = p_option.getValue();
         }
         
         // The two messages are tied to the blank test: a non-blank value gets "must have a
         // value", a blank one gets "with value ... is not allowed".
         if(StringUtils.isNotBlank(l_optionValue))
         {
            m_errors.add("Option \"" + p_option.getOpt() + "\" must have a value.");
         }
         else
         {
            m_errors.add("Option \"" + p_option.getOpt() + "\" with value \"" + l_optionValue + "\" is not allowed."); 
         }
      }
   }

   /**
    * <p>
    * Validates the require rules for the supplied option. The rule is defined
    * in that the given option must exist in the command line structure only if 
    * another separate option exists in the command line structure.
    * </p> 
    * @param p_option is the option to validate.
    * @param p_commandLine is the command line structure.
    */
   private void validateRequireRules(Option p_option, CommandLine p_commandLine) throws BridelinException
   {
      // first check to see if this argument pattern requires another
      Set<Validator> l_matchingPatterns = getMasterValidators(p_option, ApirunUtility.Rules.REQUIRES);
      // Returns at the first validator whose slave is present; errors for validators checked before
      // that point are recorded only when no required slave is present.
      List<String> l_requireErrors = new ArrayList<String>();
      for(Validator l_validator : l_matchingPatterns)
      {
         ScriptArgumentPattern l_slave = l_validator.getSlave();
         if(l_slave.isInCommandLine(p_commandLine))
         {
            // At least one pattern has matched......we are OK!
            return;
         }
         ScriptArgumentPattern l_master = l_validator.getMaster();
         String l_optionWithValue = "";
         // A master equal to the plain pattern for its option name is reported by name only; a
         // master tied to a specific value is reported with that value.
         if(ScriptArgumentPattern.forOption(l_master.getOptionName()).equals(l_master))
         {
            l_optionWithValue = "Option \"" + l_master.getOptionName() + "\"";
         }
         else
         {
            l_optionWithValue = "Option \"" + l_master.getOptionName() + "\" with value \"" + l_master.getOptionValue() + "\"";
         }
         l_requireErrors.add(l_optionWithValue + " requires \"" + l_slave.getOptionName() + "\" to be present.");
      }
      m_errors.addAll(l_requireErrors);
   }
   
   /**
    * <p>
    * Validates the deny rules for the supplied option. The rule is defined
    * in that the given option can only exist in the usage type if another
    * option does not exist in association with the given option. The option can
    * exist independent from the denied option.
    * </p>
    * @param p_option is the option to validate.
    * @param p_commandLine is the command line structure.
    */
   private void validateDenyRules(Option p_option, CommandLine p_commandLine) throws BridelinException
   {
      // first check to see if this argument pattern denies another
      Set<Validator> l_matchingPatterns = getMasterValidators(p_option, ApirunUtility.Rules.DENIES);
      // Each denied slave found on the command line adds its own error, so one option can produce
      // several deny errors.
      for(Validator l_validator : l_matchingPatterns)
      {
         ScriptArgumentPattern l_slave = l_validator.getSlave();
         if(l_slave.isInCommandLine(p_commandLine))
         {
            ScriptArgumentPattern l_master = l_validator.getMaster();
            String l_optionWithValue = "";
            if(ScriptArgumentPattern.forOption(l_master.getOptionName()).equals(l_master))
            {
               l_optionWithValue = "option \"" + l_master.getOptionName() + "\"";
            }
            else
            {
               l_optionWithValue = "option \"" + l_master.getOptionName() + "\" with value \"" + l_master.getOptionValue() + "\"";
            }
            m_errors.add("You cannot use \"" + l_slave.getOptionName() + "\"" +
                         " when using " + l_optionWithValue);
         }
      }
   }
   
   /**
    * <p>
    * Looks up all validators for the given option.
    * </p>
    * @param p_option is the option to lookup all validations rules for.
    * @return all validation rules for a given option.
    */
   private Set<Validator> getSlaveValidators(Option p_option, Rules... p_rules)
   {
      Set<Validator> l_validators = new HashSet<Validator>();
      for (Validator l_validator : m_validators)
      {
         if(l_validator.getSlave().matches(p_option))
         {
            for (Rules l_rule : p_rules)
            {
               if(l_rule.equals(l_validator.getRule()))
               {
                  l_validators.add(l_validator);
               }
            }
         }
      }
      return l_validators;
   }

   /**
    * <p>
    * Looks up all validators for the given option.
    * </p>
    * @param p_option is the option to lookup all validations rules for.
    * @return all validation rules for a given option.
    */
   private Set<Validator> getMasterValidators(Option p_option, Rules... p_rules)
   {
      Set<Validator> l_validators = new HashSet<Validator>();
      for (Validator l_validator : m_validators)
      {
         if(l_validator.getMaster().matches(p_option))
         {
            for (Rules l_rule : p_rules)
            {
               if(l_rule.equals(l_validator.getRule()))
               {
                  l_validators.add(l_validator);
               }
            }
         }
      }
      return l_validators;
   }
   
   /**
    * <p>
    * This method creates all validators for a given logical relationship.
    * This method does not store the created validators in the validation
    * set, instead it only create the necessary validators based on the given
    * logical relationship.
    * </p> 
    * @param p_master is the "owner" of the given logical relationship.
    * @param p_dependent is the slave object to the logical relationship.
    * @param p_rule is the logical relationship between the master and dependent.
    * @return the created validators.
    */
   private Set<Validator> createValidators(ScriptArgumentPattern p_master, ScriptArgumentPattern p_dependent, Rules p_rule)
   {
      Set<Validator> l_validators = new HashSet<Validator>();
      // Any other rule value yields an empty set, so addRule stores nothing for it.
      if(ApirunUtility.Rules.ALLOWS == p_rule)
      {
         l_validators.add(new Validator(p_master, p_dependent, ApirunUtility.Rules.ALLOWS));
      }
      else if(ApirunUtility.Rules.BOTH_OR_NONE == p_rule)
      {
         // BOTH_OR_NONE becomes two REQUIRES validators, one in each direction, so whichever of
         // the pair appears, the other must appear too.
         l_validators.add(new Validator(p_master, p_dependent, ApirunUtility.Rules.REQUIRES));
         l_validators.add(new Validator(p_dependent, p_master, ApirunUtility.Rules.REQUIRES));
      }
      else if(ApirunUtility.Rules.DENIES == p_rule)
      {
         l_validators.add(new Validator(p_master, p_dependent, ApirunUtility.Rules.DENIES));
      }
      else if(ApirunUtility.Rules.REQUIRES == p_rule)
      {
         l_validators.add(new Validator(p_master, p_dependent, ApirunUtility.Rules.REQUIRES));
      }
      return l_validators;
   }
   
   /**
    * <p>
    * The Validator class is just a holder of the rule and the master/dependent 
    * patterns that make up the actual validation for a given usage. Validator
    * are used to evaluate the command line arguments for compliance with the
    * defined usages.
    * </p>
    */
   private static class Validator
   {
      private final Rules m_rule;
      private final ScriptArgumentPattern m_slave;
      private final ScriptArgumentPattern m_master;
      public Validator(ScriptArgumentPattern p_master, ScriptArgumentPattern p_slave, Rules p_rule)
      {
         m_master = p_master;
         m_slave = p_slave;
         m_rule = p_rule;
      }
      
      public String getVerb()
      {
         // BOTH_OR_NONE is never stored, so the empty verb is reached only for a rule value
         // createValidators does not handle.
         if(ApirunUtility.Rules.ALLOWS == getRule())
         {
            return " allows ";
         }
         else if(ApirunUtility.Rules.DENIES == getRule())
         {
            return " denies ";
         }
         else if(ApirunUtility.Rules.REQUIRES == getRule())
         {
            return " requires ";
         }
         else return "";
      }
      
      public Rules getRule()
      {
         return m_rule;
      }
      
      public String toString()
      {
         return getMaster().toString() + getVerb() + getSlave().toString();
      }
      
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int l_result = 1;
         // getRule() is called without a null check, so a validator built with a null rule throws
         // here, while a null master or slave hashes as 0.
         l_result = prime * l_result + getRule().hashCode();
         l_result = prime * l_result + ((m_master == null) ? 0 : m_master.hashCode());
         l_result = prime * l_result + ((m_slave == null) ? 0 : m_slave.hashCode());
         return l_result;
      }

      public boolean equals(Object p_other)
      { 
         if (this == p_other)
         {
            return true;
         }
         if (p_other == null)
         {
            return false;
         }
         if (getClass() != p_other.getClass())
         {
            return false;
         }
         final Validator other = (Validator) p_other;
         ApirunUtility.Rules l_otherRule = other.getRule();
         // The rule is compared without a null check, matching hashCode; master and slave may be
         // null and equal only to null.
         if (!getRule().equals(l_otherRule))
         {
            return false;
         }
         if (m_master == null)
         {
            if (other.m_master != null)
            {
               return false;
            }
         } 
         else if (!m_master.equals(other.m_master))
         {
            return false;
         }
         if (m_slave == null)
         {
            if (other.m_slave != null)
            {
               return false;
            }
         } 
         else if (!m_slave.equals(other.m_slave))
         {
            return false;
         }
         return true;
      }

      protected ScriptArgumentPattern getMaster()
      {
         return m_master;
      }

      protected ScriptArgumentPattern getSlave()
      {
         return m_slave;
      }
   }
   
   // used to hold master/rule/slave information to compare against the command line arguments.
   private Set<Validator> m_validators = new HashSet<Validator>();
   
   // used to store all errors that occur during command line validation.
   private List<String> m_errors = new ArrayList<String>();
}
