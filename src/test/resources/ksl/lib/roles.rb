module Roles
  def self.admin?(user)
    user == 'root'
  end
end
