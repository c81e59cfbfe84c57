# KSL: the named policies that a policy file defines and that
# com.norlelio.ksl.Evaluator evaluates through the Ksl::Policies constant.
module Ksl
  class PolicySet
    def initialize
      @policies = {}
    end

    # Defines the named policy. The block gets the caller's variables and
    # returns true to pass, or a String giving the reason for denial.
    def policy(name, &block)
      @policies[name.to_s] = block
    end

    def clear
      @policies.clear
    end

    # Returns what the named policy returns, or a MissingPolicyException when
    # there is no policy with that name.
    def evaluate(name, variables)
      block = @policies[name.to_s]
      return Java::ComNorlelioKsl::MissingPolicyException.new("No policy named '#{name}'") unless block
      block.call(variables)
    end
  end

  Policies = PolicySet.new
end
